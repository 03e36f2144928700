package com.garbevan.ui.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.GarbevanServerRule;
import com.garbevan.InternalSettings;
import com.garbevan.RecordingWebView;
import com.garbevan.stub.server.GameServerStandIn;
import com.garbevan.stub.twitter.TwitterApiStandIn;
import com.garbevan.ui.DashboardActivity;
import com.garbevan.ui.DashboardDriver;

import java.util.concurrent.Callable;

import jp.co.quatenor.usacolle.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The SDK's Twitter link as the dashboard page asks for it (garbevan:// requests to
 * TwitterController and UserController) and as the game calls Garbevan, with the game server and
 * Twitter's API played by the stand-ins, reached through InternalSettings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class TwitterControllerTest {

    /** One SDK session for the class: the SDK keeps it in singletons for the process. */
    private static TwitterApiStandIn sTwitter;
    private static GameServerStandIn sServer;
    /**
     * Twitter-side ids returned by addUser, compared with what the SDK stores after linking and
     * used as follow and icon targets.
     */
    private static long sAliceOnTwitter;
    private static long sBobOnTwitter;

    private WebView mDashboard;

    @Before
    public void setUp() throws Exception {
        // Runs before anything encrypts: the Aes256 user keys need AES/CBC/PKCS7Padding, which the
        // JVM's own providers lack.
        GarbevanServerRule.putBouncyCastleFirst();
        // Static fields outlive each test instance, so sServer doubles as the flag that the SDK is
        // already running; startTheSdk therefore runs only once per class.
        if (sServer == null) {
            startTheSdk();
        }
        // The list is shared by every test, so clearing it lets a test read statuses.get(0) as its
        // own tweet.
        sTwitter.statuses.clear();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        mDashboard = DashboardDriver.webViewOf(dashboard);
        // each test starts unlinked
        if (Garbevan.isTwitterLinked()) {
            // A link made by an earlier test stays in the SDK's singletons; undoing it here keeps
            // each test's opening assertFalse(isTwitterLinked) true.
            assertEquals("ok", request("twitter/unlink", "").getString("status"));
        }
    }

    private static void startTheSdk() throws Exception {
        sTwitter = TwitterApiStandIn.start();
        sTwitter.addApp("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        sAliceOnTwitter = sTwitter.addUser("alice", "alice-pass");
        sBobOnTwitter = sTwitter.addUser("bob", "bob-pass");
        // The server accepts only this game key, and uses the secret to check user keys and
        // verifiers.
        sServer = new GameServerStandIn("YOUR_GAME_KEY", "YOUR_GAME_SECRET").start();
        // All three bases are set before the game starts, so the SDK's first login and every later
        // Twitter call reach the local servers.
        InternalSettings.mEndpointBase = sServer.getBaseUrl();
        InternalSettings.mTwitterApiBase = sTwitter.getBaseUrl();
        InternalSettings.mTwitterBase = sTwitter.getBaseUrl();

        GarbevanServerRule.startGame(MainActivity.class);
        // Blocks until the SDK has a session ID, so no test sends a request before the game has
        // logged in.
        GarbevanServerRule.waitForValue(new Callable<String>() {
            public String call() {
                return GarbevanController.getSessionID();
            }
        });
    }

    @Test
    public void linksTheAccountThenTweetsThroughTheSdk() throws Exception {
        assertFalse(Garbevan.isTwitterLinked());

        assertEquals("ok", request("twitter/link", "account=alice&password=alice-pass").getString("status"));

        assertTrue(Garbevan.isTwitterLinked());
        // Linking stores alice's Twitter id on the SDK's current user.
        assertEquals(sAliceOnTwitter, GarbevanController.getInstance().getCurrentUser().getTwitterId());
        // The newline checks that the text reaches the Twitter side unchanged.
        assertEquals("ok", postTweet("Hop!\nHop!"));
        assertEquals(sAliceOnTwitter, sTwitter.statuses.get(0).userId);
        assertEquals("Hop!\nHop!", sTwitter.statuses.get(0).text);
    }

    @Test
    public void verifiesTheLinkUntilUnlinked() throws Exception {
        request("twitter/link", "account=alice&password=alice-pass");

        JSONObject verified = request("twitter/verify", "");
        assertEquals("ok", verified.getString("status"));
        assertEquals("alice", verified.getJSONObject("user").getString("screen_name"));

        assertEquals("ok", request("twitter/unlink", "").getString("status"));
        assertFalse(Garbevan.isTwitterLinked());
        JSONObject notLinked = request("twitter/verify", "");
        assertEquals("ng", notLinked.getString("status"));
        assertEquals("not_linked", notLinked.getString("error"));
    }

    @Test
    public void saysThroughTheGameServerOnceLinked() throws Exception {
        // Before any link, say answers with the error not_linked.
        assertEquals("not_linked", request("twitter/say", "status=Hello").getString("error"));

        request("twitter/link", "account=alice&password=alice-pass");
        assertEquals("ok", request("twitter/say", "status=Hello").getString("status"));

        int me = GarbevanController.getInstance().getCurrentUser().getUserId();
        // Each recorded say is an array of the game user id as a string, then the text.
        assertEquals(String.valueOf(me), sServer.getTwitter().says.get(0)[0]);
        assertEquals("Hello", sServer.getTwitter().says.get(0)[1]);
    }

    @Test
    public void importGraphFollowsTwitterFriendsWhoPlay() throws Exception {
        // bunny is a game player linked to bob's Twitter id; since alice follows bob on Twitter,
        // importing alice's graph should make the current player follow bunny on the game server.
        int bunny = sServer.addTwitterUser("bunny", sBobOnTwitter);
        sTwitter.addFollow(sAliceOnTwitter, sBobOnTwitter);
        request("twitter/link", "account=alice&password=alice-pass");
        int me = GarbevanController.getInstance().getCurrentUser().getUserId();
        assertFalse(sServer.getTwitter().isFollowing(me, bunny));

        assertEquals("ok", request("twitter/import_graph", "").getString("status"));

        assertTrue(sServer.getTwitter().isFollowing(me, bunny));
    }

    @Test
    public void looksUpATwitterIconOrAnswersNone() throws Exception {
        // The id asked for is a Twitter id, and the expected URL is built from the Twitter side's
        // base URL.
        JSONObject icon = request("user/twitterIconUrl", "user_id=" + sBobOnTwitter);
        assertEquals(sTwitter.getBaseUrl() + "/profile_images/" + sBobOnTwitter + "/normal.png", icon.getString("url"));

        // For user 99 the answer is still "ok", only without a url key.
        JSONObject unknown = request("user/twitterIconUrl", "user_id=99");
        assertEquals("ok", unknown.getString("status"));
        assertFalse(unknown.has("url"));
    }

    @Test
    public void switchAccountAnswersAsThePlayerLinkedToTheAccount() throws Exception {
        // an account of its own: other tests link more players to bob's
        int hare = sServer.addTwitterUser("hare", sTwitter.addUser("harriet", "harriet-pass"));

        // Once the old session is deleted the page may go home, so the answer is looked for among
        // all that the page was given, not only the last.
        DashboardDriver.send(mDashboard, "garbevan:///twitter/switch_account?account=harriet&password=harriet-pass&guid=2701");
        // The exact script the page gets back: guid 2701 from the request, with the response JSON
        // escaped as a string literal.
        GarbevanServerRule.waitFor(() -> RecordingWebView.LOADED.contains(
                "javascript:GarbevanConnect._postMessage(2701,$.parseJSON(\"{\\\"status\\\":\\\"ok\\\"}\"))"));
        // The SDK's current user is now hare, the game player linked to harriet's Twitter account.
        assertEquals(hare, GarbevanController.getInstance().getCurrentUser().getUserId());
    }

    @Test
    public void refusedSignInLinksNothing() throws Exception {
        JSONObject refused = request("twitter/link", "account=alice&password=wrong");

        assertEquals("ng", refused.getString("status"));
        // The error text starts with the HTTP status that the Twitter side answered for the wrong
        // password.
        assertTrue(refused.getString("error").startsWith("HTTP status:401"));
        assertFalse(Garbevan.isTwitterLinked());
    }

    // -------------------------------------

    /**
     * Sends a garbevan:// request as the dashboard page does and returns the response handed to
     * the page's callback.
     */
    private JSONObject request(String path, String query) {
        // An empty query sends the bare path, with no trailing "?".
        return DashboardDriver.request(mDashboard, query.isEmpty() ? path : path + "?" + query);
    }

    /** Garbevan.postTweet as the game calls it: "ok" or "failure". */
    private static String postTweet(String message) throws Exception {
        // A one-element array lets the anonymous listener hand its result out; null means no
        // callback has run yet.
        final String[] result = new String[1];
        Garbevan.postTweet(message, new Garbevan.PostTweetListener() {
            public void onSuccess() {
                result[0] = "ok";
            }

            public void onFailure(GarbevanError error) {
                result[0] = "failure";
            }
        });
        // Returns once either callback has set result[0].
        return GarbevanServerRule.waitForValue(new Callable<String>() {
            public String call() {
                return result[0];
            }
        });
    }
}
