/*
 * Drives TwitterMediator the way the game does and watches three kinds of result: the codes it
 * sends to Unity's TwitterTask.CallBack, collected in UnityPlayer.sentMessages; the statuses and
 * follows recorded by the server that TwitterApiStandIn runs; and the dialogs, toasts and started
 * activities seen through Robolectric shadows. Each test builds a new MainActivity and mediator in
 * setUp, and signIn plays the TwitterLogin activity and the authorization form so that a login can
 * complete. Codes must be taken in order with waitForCode, because each call removes the oldest
 * message.
 */
package jp.co.quatenor.usacolle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garbevan.stub.twitter.TwitterApiStandIn;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import com.garbevan.GarbevanServerRule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * TwitterMediator as the game calls it through Unity, with twitter4j pointed at the Twitter API
 * stand-in by its configuration (system properties).
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterMediatorTest {

    /**
     * The consumer key and secret registered with the server in setUp; a mediator initialised with
     * any other pair has its login refused, as the unknown-app test shows.
     */
    private static final String KEY = "usacolle-consumer-key";
    private static final String SECRET = "usacolle-consumer-secret";

    /** One per JVM: twitter4j reads its configuration once. */
    private static TwitterApiStandIn sTwitter;
    /**
     * User ids the server assigned, kept static because the users are added only once per JVM,
     * together with the server.
     */
    private static long sAlice;
    private static long sBob;
    private static long sCarol;

    private MainActivity mActivity;
    private TwitterMediator mMediator;

    @Before
    public void setUp() throws Exception {
        // The server and the twitter4j properties are set up only in the first test, and later
        // tests reuse them with whatever state the per-test clears below leave.
        if (sTwitter == null) {
            sTwitter = TwitterApiStandIn.start();
            sTwitter.addApp(KEY, SECRET);
            sAlice = sTwitter.addUser("alice", "alice-pass");
            sBob = sTwitter.addUser("bob", "bob-pass");
            sCarol = sTwitter.addUser("carol", "carol-pass");
            sTwitter.addFollow(sBob, sAlice);
            String base = sTwitter.getBaseUrl();
            // Each twitter4j endpoint property points at the local server's base URL, so the REST
            // and OAuth calls go to that server.
            System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
            System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
            System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
            System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
        }
        // Tweets and Unity messages from earlier tests are dropped so that statuses.get(0) and
        // waitForCode see only this test's output; followed pairs are not cleared, which is why
        // the follow test reads the last entry.
        sTwitter.statuses.clear();
        UnityPlayer.sentMessages.clear();
        // setup() takes the activity through create, start and resume before the mediator is made
        // and initialised with the registered app.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mMediator = new TwitterMediator();
        mMediator.TwitterInit(KEY, SECRET);
    }

    @Test
    public void signsInThenTweetsTheTextWithTheScreenshot() throws Exception {
        // The PNG bytes are kept so that the uploaded media can be compared byte for byte after
        // the tweet.
        byte[] screenshot = png();
        assertTrue(mMediator.SetTweetImage(screenshot));

        // With showDialog true and a title and text given, the tweet dialog follows the successful
        // login (code 0) without a separate TwitterShowTweetDialog call.
        signIn(true, "Share", "Got a rabbit!", true, "alice", "alice-pass", true);

        assertEquals("0", waitForCode());
        assertTrue(mMediator.IsTwitterLogin());
        AlertDialog dialog = waitForDialog(null);
        assertEquals("Share", shadowOf(dialog).getTitle().toString());
        assertEquals("Got a rabbit!", dialogText(dialog).getText().toString());
        // The dialog's layout holds the text field at index 0 (see dialogText) and, in this case
        // with a screenshot set, one more view.
        assertEquals(2, ((LinearLayout) shadowOf(dialog).getView()).getChildCount());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Code 2 is expected after the tweet is posted, and the status records the signed-in user,
        // the dialog text and the screenshot bytes.
        assertEquals("2", waitForCode());
        assertEquals(1, sTwitter.statuses.size());
        assertEquals(sAlice, sTwitter.statuses.get(0).userId);
        assertEquals("Got a rabbit!", sTwitter.statuses.get(0).text);
        assertArrayEquals(screenshot, sTwitter.statuses.get(0).media);
        // the toast is posted after the code is sent
        assertEquals(" Tweet succeed", GarbevanServerRule.waitForValue(new Callable<String>() {
            public String call() {
                return ShadowToast.getTextOfLatestToast();
            }
        }));
    }

    @Test
    public void initRestoresTheSavedTokenAndLogoutForgetsIt() throws Exception {
        signIn(false, "", "", false, "alice", "alice-pass", true);
        assertEquals("0", waitForCode());

        // A second mediator initialised with the same app is logged in without signIn, reading
        // back the token saved by the first login; its tweet has no media because no image was set
        // on it.
        TwitterMediator restarted = new TwitterMediator();
        restarted.TwitterInit(KEY, SECRET);
        assertTrue(restarted.IsTwitterLogin());
        assertTrue(restarted.TwitterShowTweetDialog("Share", "Back again", false));
        waitForDialog(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("2", waitForCode());
        assertEquals("Back again", sTwitter.statuses.get(0).text);
        assertEquals(null, sTwitter.statuses.get(0).media);

        // A new mediator made after logout is not logged in either, so logout also forgets the
        // saved token, not only this instance's state.
        restarted.TwitterLogout();
        assertFalse(restarted.IsTwitterLogin());
        TwitterMediator afterLogout = new TwitterMediator();
        afterLogout.TwitterInit(KEY, SECRET);
        assertFalse(afterLogout.IsTwitterLogin());
    }

    @Test
    public void followsAUserAndChecksWhoFollows() throws Exception {
        signIn(false, "", "", false, "alice", "alice-pass", true);
        assertEquals("0", waitForCode());

        // Code 4 follows a successful follow, and the server records the pair as follower then
        // followed, here alice then carol.
        assertTrue(mMediator.TwitterUserFollow(sCarol));
        assertEquals("4", waitForCode());
        long[] created = sTwitter.friendshipsCreated.get(sTwitter.friendshipsCreated.size() - 1);
        assertArrayEquals(new long[] { sAlice, sCarol }, created);

        // Alice follows Carol; Bob follows Alice, which does not count.
        assertTrue(mMediator.RequestExistsTwitterUserFollow(sCarol));
        // Code 6 answers that alice follows carol and code 7 that she does not follow bob; setUp's
        // addFollow(sBob, sAlice) makes bob a follower of alice, which this check does not count.
        assertEquals("6", waitForCode());
        assertTrue(mMediator.RequestExistsTwitterUserFollow(sBob));
        assertEquals("7", waitForCode());
    }

    @Test
    public void refusedLoginReportsFailureAndTheNextSignInWorks() throws Exception {
        // With allow false the authorization form is sent with Cancel; the test expects code 1, no
        // login and no oauth_token kept in the preferences file.
        signIn(false, "", "", false, "alice", "alice-pass", false);

        assertEquals("1", waitForCode());
        assertFalse(mMediator.IsTwitterLogin());
        assertFalse(mActivity.getSharedPreferences("jp_co_quatenor_usacolle_tiwitter", Context.MODE_PRIVATE)
                .contains("oauth_token"));

        // The player tries again after cancelling, and this time allows.
        signIn(false, "", "", false, "alice", "alice-pass", true);
        // A signIn after the refused one must still succeed, so a refusal has to leave the
        // mediator able to start a new login.
        assertEquals("0", waitForCode());
        assertTrue(mMediator.IsTwitterLogin());
    }

    @Test
    public void loginWithAnUnknownAppReportsFailure() throws Exception {
        TwitterMediator unknownApp = new TwitterMediator();
        // An app the server does not know: TwitterLogin still returns true, and the failure
        // arrives later as code 1.
        unknownApp.TwitterInit("unknown-key", "unknown-secret");

        assertTrue(unknownApp.TwitterLogin(false, "", "", false));

        assertEquals("1", waitForCode());
    }

    @Test
    public void textOverTheLimitKeepsTheDialogOpenAndSendsNothing() throws Exception {
        signIn(false, "", "", false, "alice", "alice-pass", true);
        assertEquals("0", waitForCode());
        // new char[141] is 141 NUL characters, so the replace gives 141 'a's, one more than the
        // 140 accepted further down.
        String text141 = new String(new char[141]).replace('\0', 'a');
        assertTrue(mMediator.TwitterShowTweetDialog("Share", text141, false));
        AlertDialog dialog = waitForDialog(null);

        // Confirming the over-long text shows a second alert; waitForDialog(dialog) waits for that
        // newer one, while the tweet dialog stays open and nothing is posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AlertDialog alert = waitForDialog(dialog);
        assertEquals("Tweets text is over 1 characters.", shadowOf(alert).getTitle().toString());
        assertTrue(dialog.isShowing());
        assertTrue(sTwitter.statuses.isEmpty());

        // substring(1) trims the text to 140 characters, which posts and gives code 2.
        dialogText(dialog).setText(text141.substring(1));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("2", waitForCode());
        assertEquals(140, sTwitter.statuses.get(0).text.length());
    }

    @Test
    public void cancelledDialogSendsNothing() throws Exception {
        signIn(false, "", "", false, "alice", "alice-pass", true);
        assertEquals("0", waitForCode());
        mMediator.SetTweetImage(png());
        assertTrue(mMediator.TwitterShowTweetDialog("Share", "Never sent", true));

        // The negative button cancels: code 3 and no status, even with an image set.
        waitForDialog(null).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertEquals("3", waitForCode());
        assertTrue(sTwitter.statuses.isEmpty());
    }

    @Test
    public void offlineShowsTheToastAndTheFailureCodes() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the mediator treats the device as offline: login returns false
        // and posts a toast on the main looper (hence the idle) and code 1, the dialog gives 3,
        // and both follow calls give 8.
        shadowOf(cm).setActiveNetworkInfo(null);

        assertFalse(mMediator.TwitterLogin(false, "", "", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Are not connected to the Internet", ShadowToast.getTextOfLatestToast());
        assertEquals("1", waitForCode());
        assertFalse(mMediator.TwitterShowTweetDialog("Share", "text", false));
        assertEquals("3", waitForCode());
        assertFalse(mMediator.TwitterUserFollow(sBob));
        assertEquals("8", waitForCode());
        assertFalse(mMediator.RequestExistsTwitterUserFollow(sBob));
        assertEquals("8", waitForCode());
        // No TwitterLogin activity was started while offline.
        assertEquals(null, startedTwitterLogin());
    }

    // -------------------------------------

    /**
     * Calls TwitterLogin, then plays the TwitterLogin activity and the user on the authorization
     * page (signing in and allowing, or cancelling), and hands the activity's result back to
     * MainActivity as Android does.
     */
    private void signIn(boolean showDialog, String title, String text, boolean screenshot,
            String user, String password, boolean allow) throws Exception {
        // The activity start that TwitterLogin asks for is polled for, since it may come after the
        // call returns.
        assertTrue(mMediator.TwitterLogin(showDialog, title, text, screenshot));
        ShadowActivity host = shadowOf(mActivity);
        ShadowActivity.IntentForResult started = GarbevanServerRule.waitForValue(new Callable<ShadowActivity.IntentForResult>() {
            public ShadowActivity.IntentForResult call() {
                return startedTwitterLogin();
            }
        });
        // The request code is checked to be 532 before the login activity is built from the
        // started intent.
        assertEquals(532, started.requestCode);
        TwitterLogin login = Robolectric.buildActivity(TwitterLogin.class, started.intent).setup().get();
        // TwitterLogin's content view is expected to hold the WebView as its first child; the URL
        // it last loaded is the authorization page carrying the request token.
        WebView web = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        String authUrl = shadowOf(web).getLastLoadedUrl();

        String callback = answerAuthorizePage(authUrl, user, password, allow);
        // The callback URL is handed to the WebView's client as if the browser were redirected
        // there, and the activity must then be finishing with a result set.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);

        assertTrue(login.isFinishing());
        // receiveResult matches the started intent to its request and delivers the login's result
        // code and intent to MainActivity.
        host.receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** The TwitterLogin activity MainActivity was asked to start, or null (other starts are skipped). */
    private ShadowActivity.IntentForResult startedTwitterLogin() {
        // Each call consumes entries from the started-activity queue: entries for other activities
        // are discarded, and null comes back once the queue is empty.
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(mActivity).getNextStartedActivityForResult();
        } while (started != null && !TwitterLogin.class.getName().equals(started.intent.getComponent().getClassName()));
        return started;
    }

    /** Posts the authorization page's form as the user would; returns where it sends the browser. */
    private static String answerAuthorizePage(String authUrl, String user, String password, boolean allow) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(authUrl).openConnection();
        assertEquals(200, page.getResponseCode());
        page.disconnect();
        // 12 is the length of "oauth_token=", so for ...?oauth_token=abc the token is abc; this
        // takes the token to be the last query parameter.
        String token = authUrl.substring(authUrl.indexOf("oauth_token=") + 12);
        String form = "oauth_token=" + token
                + "&session%5Busername_or_email%5D=" + URLEncoder.encode(user, "UTF-8")
                + "&session%5Bpassword%5D=" + URLEncoder.encode(password, "UTF-8")
                + (allow ? "&allow=Authorize+app" : "&cancel=Cancel");
        // The form is posted to the page URL without its query, and redirects are not followed so
        // that the 302 and its Location header, the app's callback, can be read.
        HttpURLConnection post = (HttpURLConnection) new URL(authUrl.substring(0, authUrl.indexOf('?'))).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = post.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Location");
    }

    /** The next code sent to Unity's TwitterTask.CallBack. */
    private static String waitForCode() throws Exception {
        // Messages are removed from the front, so codes come in the order they were sent and each
        // is seen once; each array holds the object name, the method name and the argument.
        String[] message = GarbevanServerRule.waitForValue(new Callable<String[]>() {
            public String[] call() {
                return UnityPlayer.sentMessages.isEmpty() ? null : UnityPlayer.sentMessages.remove(0);
            }
        });
        assertEquals("TwitterTask", message[0]);
        assertEquals("CallBack", message[1]);
        return message[2];
    }

    /** The latest shown alert dialog once it is not previous. */
    private static AlertDialog waitForDialog(final AlertDialog previous) throws Exception {
        return GarbevanServerRule.waitForValue(new Callable<AlertDialog>() {
            public AlertDialog call() {
                // A dialog counts only while it is showing and differs from previous, so a call
                // after a button press waits for the newly shown alert instead of returning the
                // old dialog.
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog != previous && dialog.isShowing() ? dialog : null;
            }
        });
    }

    /**
     * The dialog's view is a LinearLayout whose first child is the editable tweet text.
     */
    private static EditText dialogText(AlertDialog dialog) {
        return (EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0);
    }

    private static byte[] png() {
        // An 8x8 bitmap compressed to PNG at quality 100; the bytes are only compared for equality
        // with what the server stores.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
