/*
 * Runs FacebookManager's static authorize and logout, its link and Garbevan.postToFacebookWall
 * against the com.facebook.android.Facebook class on the test classpath, whose next authorize
 * outcome can be set and which maps tokens to user ids. Each test first starts MainActivity so the
 * controller holds the InternalSettings it configured, then clears the stored Facebook keys. A
 * Recorder turns each listener callback into a word, so the whole sequence of callbacks, each
 * attempt ending in "complete", is compared as one string.
 */
package com.garbevan.api.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.android.Facebook;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.InternalSettings;
import com.garbevan.api.networklmpl.http.HttpFailureException;

import java.util.ArrayList;
import java.util.List;

import jp.co.quatenor.usacolle.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK's Facebook sign-in as MainActivity sets it up: FacebookManager signs in with the app id
 * MainActivity gives InternalSettings and keeps the keys there.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest {

    private InternalSettings mSettings;

    /** Records what the SDK tells the listener, in order. */
    private static class Recorder extends NullFacebookManagerListener {
        final List<String> events = new ArrayList<String>();

        @Override public void onFacebookLoginSuccess() { events.add("login"); }
        @Override public void onFacebookLoginFailure(String reason) { events.add("failure"); }
        @Override public void onFacebookLoginCancel() { events.add("cancel"); }
        /**
         * The message is kept so the link test can check the reason text, not just that an error
         * happened.
         */
        @Override public void onFailure(GarbevanError error) { events.add("error " + error.message); }
        @Override public void onComplete() { events.add("complete"); }
    }

    @Before
    public void startGame() {
        // setup runs the activity to resumed, so MainActivity has given the SDK its settings
        // before they are read.
        Robolectric.buildActivity(MainActivity.class).setup();
        mSettings = GarbevanController.getInstance().getInternalSettings();
        // the SDK is a singleton that outlives each test's application
        mSettings.setFacebookKeys(null, null, null);
    }

    @Test
    public void signsInKeepsTheKeyAndLogsOut() throws Exception {
        Recorder recorder = new Recorder();
        // The events are read straight after the call, so authorize reports login and complete
        // before it returns.
        FacebookManager.authorize(recorder);
        assertEquals("[login, complete]", recorder.events.toString());
        String key = mSettings.getFacebookKey();
        // The kept key begins with the app id that MainActivity gave, followed by "|".
        assertTrue(key.startsWith("YOUR_FACEBOOK_APP_ID|"));
        // The Facebook class knows a user for the kept key; logout below must make it forget that
        // token.
        assertTrue(Facebook.getUserIdForToken(key) != null);

        FacebookManager.logout(GarbevanController.getInstance().getAppContext());
        assertNull(Facebook.getUserIdForToken(key));
    }

    @Test
    public void cancelledAndFailedSignInKeepNoKey() {
        // Each authorize uses the outcome set just before it: a cancel gives "cancel", both error
        // kinds give "failure", and every attempt still ends with "complete".
        Facebook.setNextAuthorizeOutcome(Facebook.AUTHORIZE_CANCEL);
        Recorder recorder = new Recorder();
        FacebookManager.authorize(recorder);
        Facebook.setNextAuthorizeOutcome(Facebook.AUTHORIZE_FACEBOOK_ERROR);
        FacebookManager.authorize(recorder);
        Facebook.setNextAuthorizeOutcome(Facebook.AUTHORIZE_DIALOG_ERROR);
        FacebookManager.authorize(recorder);
        assertEquals("[cancel, complete, failure, complete, failure, complete]", recorder.events.toString());
        // None of the three unsuccessful attempts leaves a key in the settings.
        assertNull(mSettings.getFacebookKey());
    }

    @Test
    public void linkNeedsTheSignInFirst() {
        Recorder recorder = new Recorder();
        // Without a prior authorize, link returns null, reports the error and then complete, and
        // leaves the current user unlinked.
        assertNull(GarbevanController.getInstance().getFacebookManager().link(recorder));
        assertEquals("[error GarbevanController hadn't authorized the Facebook., complete]", recorder.events.toString());
        assertFalse(GarbevanController.getInstance().getCurrentUser().isLinkFacebook());
    }

    @Test
    public void postingToTheWallNeedsALogin() {
        // Even after a successful authorize the wall post fails; the failure's cause carries the
        // "not logged in." message, and it arrives before postToFacebookWall returns.
        FacebookManager.authorize(new Recorder());
        final List<String> answers = new ArrayList<String>();
        Garbevan.postToFacebookWall("Hi", new Garbevan.PostToFacebookWallListener() {
            @Override public void onSuccess(String response) { answers.add("posted"); }
            @Override public void onFailure(HttpFailureException e) { answers.add(e.getCause().getMessage()); }
        });
        assertEquals("[not logged in.]", answers.toString());
    }
}
