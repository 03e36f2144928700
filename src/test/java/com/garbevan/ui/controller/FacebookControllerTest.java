/*
 * Drives the dashboard's Facebook requests with a player who is logged in, against a Graph API
 * server that each test starts. Each test checks both the JSON a request answers and the state it
 * leaves in the SDK, the Facebook class and the game server. logIn points InternalSettings at the
 * graph server before it starts the game, and logOut stops that server and logs the player out, so
 * the next test logs in anew. ask hands a request to DashboardDriver on the dashboard's web view
 * and returns the decoded answer. Tests that expect no answer send the URL themselves and inspect
 * the web view's last loaded URL instead.
 */
package com.garbevan.ui.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.facebook.android.Facebook;
import com.facebook.android.GraphApiStandIn;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanServerRule;
import com.garbevan.InternalSettings;
import com.garbevan.api.manager.FacebookManager;
import com.garbevan.api.networklmpl.http.HttpFailureException;
import com.garbevan.R;
import com.garbevan.ui.DashboardDriver;
import com.garbevan.ui.NativeConnection;
import com.garbevan.ui.parts.DashboardView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.quatenor.usacolle.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The dashboard's Facebook requests (facebook/..., social/...) as its page sends them, by a player
 * logged in to the game server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookControllerTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    /**
     * Built again in each logIn from the started activity; ask and the no-answer tests read its
     * web view.
     */
    private DashboardView mDashboard;
    /**
     * The Graph API server of the current test; logOut stops it.
     */
    private GraphApiStandIn mGraph;

    @Before
    public void logIn() throws Exception {
        mGraph = GraphApiStandIn.start();
        // Set before startGame, so the SDK started there sends its Graph calls to this test's
        // server.
        InternalSettings.mFacebookGraphBase = mGraph.getBaseUrl();
        MainActivity activity = GarbevanServerRule.startGame(MainActivity.class).get();
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn());
        mDashboard = new DashboardView(activity);
    }

    /** The SDK outlives each test: the player logs out, so the next test's start logs in anew. */
    @After
    public void logOut() {
        GarbevanController.getInstance().logout();
        mGraph.stop();
    }

    /** Sends a native request as the dashboard page does and waits for the answer it gets back. */
    private JSONObject ask(String request) {
        return DashboardDriver.request((WebView) mDashboard.findViewById(R.id.WebView01), request);
    }

    private static String facebookKey() {
        // The Facebook access token the SDK holds for the player; it is null after an unlink and
        // after a sign-in that was cancelled.
        return GarbevanController.getInstance().getInternalSettings().getFacebookKey();
    }

    @Test
    public void linkVerifyImportAndUnlink() throws Exception {
        // Linking answers exactly this JSON, so any extra field would fail the string comparison.
        assertEquals("{\"status\":\"ok\"}", ask("facebook/link").toString());
        assertTrue(Garbevan.isFacebookLinked());
        String token = facebookKey();
        // getUserIdForToken maps the token to its Facebook user, and linking must also store that
        // id on the current game user.
        String facebookId = Facebook.getUserIdForToken(token);
        assertEquals(facebookId, GarbevanController.getInstance().getCurrentUser().getFacebookId());
        // The page gets has_access_token as the string true or false, so the string is compared
        // rather than a boolean.
        assertEquals("true", ask("social/has_access_token?service=facebook").getString("has_access_token"));

        JSONObject verified = ask("facebook/verify");
        // verify answers the game user with its Facebook id nested under user.facebook.id and its
        // game id under user.id.
        assertEquals(facebookId, verified.getJSONObject("user").getJSONObject("facebook").getString("id"));
        assertEquals(GarbevanController.getInstance().getCurrentUser().getUserId(), verified.getJSONObject("user").getInt("id"));
        // a Facebook friend who plays is followed, a player who is no friend is not
        int bunny = server.server.addFacebookUser("bunny", "4");
        // addFacebookUser takes a name and a Facebook id and returns the game server's user id,
        // which the follow checks below use.
        int stranger = server.server.addFacebookUser("stranger", "5");
        // Only Facebook id 4 becomes the linked player's friend, so import_graph must follow bunny
        // and leave stranger alone.
        Facebook.addFriend(facebookId, "4");
        assertEquals("ok", ask("facebook/import_graph").getString("status"));
        int me = GarbevanController.getInstance().getCurrentUser().getUserId();
        assertTrue(server.server.getTwitter().isFollowing(me, bunny));
        assertFalse(server.server.getTwitter().isFollowing(me, stranger));

        // After the unlink every trace is gone: the SDK's flag, the stored token and the token's
        // Facebook user, and verify reports not_linked again.
        assertEquals("ok", ask("social/unlink?service=facebook").getString("status"));
        assertFalse(Garbevan.isFacebookLinked());
        assertNull(facebookKey());
        assertNull(Facebook.getUserIdForToken(token));
        assertEquals("false", ask("social/has_access_token?service=facebook").getString("has_access_token"));
        assertEquals("not_linked", ask("facebook/verify").getString("error"));
    }

    @Test
    public void linkedPlayerPostsToTheWallAndReadsTheProfile() throws Exception {
        ask("facebook/link");
        String facebookId = Facebook.getUserIdForToken(facebookKey());
        // CopyOnWriteArrayList lets waitFor read the size while the listener appends. Each post
        // adds exactly one entry, so sizes 1 and 2 mark the two answers.
        final List<String> answers = new CopyOnWriteArrayList<String>();
        Garbevan.PostToFacebookWallListener listener = new Garbevan.PostToFacebookWallListener() {
            @Override public void onSuccess(String response) { answers.add(response); }
            @Override public void onFailure(HttpFailureException e) { answers.add("failed " + e.status); }
        };
        Garbevan.postToFacebookWall("Hop!", listener);
        GarbevanServerRule.waitFor(() -> answers.size() == 1);
        // The Graph server names the first wall post as the Facebook id followed by _1.
        assertEquals("{\"id\":\"" + facebookId + "_1\"}", answers.get(0));
        assertEquals(facebookId, ask("facebook/profile").getJSONObject("profile").getString("id"));

        // a token Facebook has revoked is refused
        FacebookManager.logout(GarbevanController.getInstance().getAppContext());
        Garbevan.postToFacebookWall("Hop!", listener);
        GarbevanServerRule.waitFor(() -> answers.size() == 2);
        // onFailure reports the HTTP status, here 400, and the profile request passes on the Graph
        // error, which names OAuthException.
        assertEquals("failed 400", answers.get(1));
        assertTrue(ask("facebook/profile").getString("error").contains("OAuthException"));
    }

    @Test
    public void importAndVerifyNeedALink() throws Exception {
        // Without a facebook/link first, both requests answer an error field and do nothing else.
        assertEquals("not_linked", ask("facebook/import_graph").getString("error"));
        assertEquals("not_linked", ask("facebook/verify").getString("error"));
    }

    @Test
    public void failedAndCancelledSignInLinkNothing() throws Exception {
        // setNextAuthorizeOutcome chooses how the sign-in that follows ends; each error kind puts
        // its own message in the answer's error field.
        Facebook.setNextAuthorizeOutcome(Facebook.AUTHORIZE_FACEBOOK_ERROR);
        assertEquals("onFacebookError has been called by Facebook SDK.", ask("facebook/link").getString("error"));
        Facebook.setNextAuthorizeOutcome(Facebook.AUTHORIZE_DIALOG_ERROR);
        assertEquals("onError has been called by Facebook SDK.", ask("facebook/link").getString("error"));

        // a cancelled sign-in sends the dashboard back instead of answering
        Facebook.setNextAuthorizeOutcome(Facebook.AUTHORIZE_CANCEL);
        WebView webView = (WebView) mDashboard.findViewById(R.id.WebView01);
        // This is the URL loaded before the request is sent; any answer would load a new URL in
        // its place.
        String answered = shadowOf(webView).getLastLoadedUrl();
        // Guid 99 only tags the request. No answer is expected, so DashboardDriver.send is used
        // instead of ask.
        DashboardDriver.send(webView, "garbevan:///facebook/link?guid=99");
        assertEquals(answered, shadowOf(webView).getLastLoadedUrl());
        assertFalse(Garbevan.isFacebookLinked());
        assertNull(facebookKey());
    }

    @Test
    public void offlineLinkIsNotAnswered() throws Exception {
        // Stopping the game server makes the link's server call fail.
        server.server.stop();
        WebView webView = (WebView) mDashboard.findViewById(R.id.WebView01);
        DashboardDriver.send(webView, "garbevan:///facebook/link?guid=1");
        // the failure has no message, and a bare "ng" is not passed to the page
        GarbevanServerRule.waitFor(() -> NativeConnection.pendingRequests.isEmpty());
        // Nothing has ever been loaded into this new dashboard, so null means that no answer
        // reached the page.
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertFalse(Garbevan.isFacebookLinked());
    }
}
