/*
 * Builds User objects from JSON shaped like the game server's user answer and checks the icon URL
 * that setFacebookIconUrl derives and resetFacebookStatus clears. With icon_used "facebook" the
 * URL is the Graph picture of the linked account's name, or of its id when no name is given; with
 * another icon type the existing icon_url survives both calls.
 */
package com.garbevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.garbevan.api.networklmpl.http.models.UserModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A user whose icon is its Facebook one, as the game server answers with it.
 */
@RunWith(RobolectricTestRunner.class)
public class UserFacebookIconTest {

    /**
     * Wraps a JSON string in the UserModel that User reads its fields from.
     */
    private static UserModel answer(String json) throws Exception {
        return new UserModel(new JSONObject(json));
    }

    @Test
    public void theIconIsTheGraphPictureOfTheLinkedAccount() throws Exception {
        User user = new User(answer("{\"id\":7,\"icon_used\":\"facebook\",\"facebook\":{\"id\":\"100001\",\"name\":\"usa.fan\"}}"));
        user.setFacebookIconUrl();
        assertEquals("http://graph.facebook.com/usa.fan/picture", user.getIconUrl());

        // without an account name, the id
        user.updateFieldsFromUserModel(answer("{\"id\":7,\"facebook\":{\"id\":\"100001\"}}"));
        // The second answer has no icon_used, yet the Graph URL is still built, so the facebook
        // icon type from the first answer is kept through updateFieldsFromUserModel.
        user.setFacebookIconUrl();
        assertEquals("http://graph.facebook.com/100001/picture", user.getIconUrl());

        // Unlinking also puts the icon type back to DEFAULT and clears the Graph URL.
        user.resetFacebookStatus();
        assertFalse(user.isLinkFacebook());
        assertEquals(User.UserIconType.DEFAULT, user.getIconType());
        assertNull(user.getIconUrl());
    }

    @Test
    public void anotherIconIsKept() throws Exception {
        User user = new User(answer("{\"id\":7,\"icon_used\":\"twitter\",\"icon_url\":\"http://example.com/t.png\","
                + "\"facebook\":{\"id\":\"100001\"}}"));
        // With icon_used "twitter" the linked Facebook account does not replace the URL, and
        // unlinking leaves it too.
        user.setFacebookIconUrl();
        assertEquals("http://example.com/t.png", user.getIconUrl());
        user.resetFacebookStatus();
        assertEquals("http://example.com/t.png", user.getIconUrl());
    }
}
