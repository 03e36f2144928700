/*
 * Calls each public MainActivity method that the game uses on an activity built and set up by
 * Robolectric, then checks the views, intents, dialogs, toasts, files and Unity messages they
 * produce. Most of these methods post their work to the main looper, so each test idles the looper
 * before it looks. findView, findBanner and collect walk the window's view tree to reach views
 * that the activity creates itself. startActivity clears the activities started during setup, so
 * getNextStartedActivity returns only those a test starts. It also makes invalid bitmap bytes
 * decode to null.
 */
package jp.co.quatenor.usacolle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanController;
import com.garbevan.api.db.LocalLeaderboardDB;
import com.garbevan.api.networklmpl.http.ScreenURLs;
import com.garbevan.api.util.Preferences;
import com.garbevan.ui.DashboardActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * The public methods of MainActivity that the game (Unity) calls, on the activity started as its
 * host starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityGameCallsTest {

    private MainActivity mActivity;

    @Before
    public void startActivity() {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs any work that setup posted, so it cannot land in the middle of a test's checks.
        ShadowLooper.idleMainLooper();
        shadowOf(mActivity).clearNextStartedActivities();
        // as on a device, bytes that are no image decode to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    // ---- web view ----

    @Test
    public void updateWebViewLoadsOnceAppliesMarginsAndShowsOrHides() {
        // The activity's web view starts out hidden and stays so until updateWebView shows it.
        WebView webView = findView(WebView.class);
        assertEquals(View.GONE, webView.getVisibility());

        // The arguments are the URL, a reload flag, a visible flag, then the left, top, right and
        // bottom margins, as the margin checks below match.
        mActivity.updateWebView("file:///android_asset/a.html", false, true, 10, 20, 30, 40);
        ShadowLooper.idleMainLooper();
        assertEquals("file:///android_asset/a.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(10, lp.leftMargin);
        assertEquals(20, lp.topMargin);
        assertEquals(30, lp.rightMargin);
        assertEquals(40, lp.bottomMargin);

        // without a reload the first page stays; a reload loads the new one; false hides
        mActivity.updateWebView("file:///android_asset/b.html", false, true, 10, 20, 30, 40);
        ShadowLooper.idleMainLooper();
        assertEquals("file:///android_asset/a.html", shadowOf(webView).getLastLoadedUrl());
        mActivity.updateWebView("file:///android_asset/b.html", true, false, 10, 20, 30, 40);
        ShadowLooper.idleMainLooper();
        assertEquals("file:///android_asset/b.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, webView.getVisibility());
    }

    @Test
    public void repeatedUpdateWithTheSameMarginsChangesNothing() {
        WebView webView = findView(WebView.class);
        // A null URL loads nothing, as the null last loaded URL below shows.
        mActivity.updateWebView(null, false, true, 5, 6, 7, 8);
        ShadowLooper.idleMainLooper();
        ViewGroup.LayoutParams applied = webView.getLayoutParams();

        mActivity.updateWebView(null, false, true, 5, 6, 7, 8);
        ShadowLooper.idleMainLooper();
        // The same LayoutParams object means identical margins are not applied again. Changing
        // only the bottom margin from 8 to 9 installs new params.
        assertSame(applied, webView.getLayoutParams());
        assertNull(shadowOf(webView).getLastLoadedUrl());

        mActivity.updateWebView(null, false, true, 5, 6, 7, 9);
        ShadowLooper.idleMainLooper();
        assertNotSame(applied, webView.getLayoutParams());
        assertEquals(9, ((FrameLayout.LayoutParams) webView.getLayoutParams()).bottomMargin);
    }

    @Test
    public void aMessagePushedByThePageIsPolledOnce() throws Exception {
        // Nothing has been pushed yet, so the first poll is empty.
        assertNull(mActivity.pollWebViewMessage());

        // The activity registers its bridge object on the web view under the name UnityInterface.
        final Object bridge = shadowOf(findView(WebView.class)).getJavascriptInterface("UnityInterface");
        assertNotNull(bridge);
        // since API 17 a page reaches only methods marked @JavascriptInterface
        final Method pushMessage = bridge.getClass().getMethod("pushMessage", String.class);
        assertNotNull(pushMessage.getAnnotation(JavascriptInterface.class));
        // setAccessible lets the reflective call reach the method even if the bridge's class is
        // not public.
        pushMessage.setAccessible(true);
        // pushMessage is called from a thread of its own, as a page's JavaScript calls into an
        // interface off the main thread.
        Thread page = new Thread(new Runnable() {
            public void run() {
                try {
                    pushMessage.invoke(bridge, "score:42");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        page.start();

        String message = null;
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds, because the push may land some time after the thread
        // starts.
        while (message == null && System.currentTimeMillis() < end) {
            message = mActivity.pollWebViewMessage();
            Thread.sleep(10);
        }
        assertEquals("score:42", message);
        // Each pushed message is handed out once, so a second poll returns null.
        assertNull(mActivity.pollWebViewMessage());
        page.join(5000);
        // pushMessage must have returned within the join's five seconds.
        assertFalse(page.isAlive());
    }

    // ---- browser ----

    @Test
    public void startUpWebBrowserStartsTheViewIntent() {
        // The URL reaches the ACTION_VIEW intent unchanged as its data.
        mActivity.StartUpWebBrowser("http://localhost/news");

        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://localhost/news"), intent.getData());
    }

    // ---- dialog ----

    @Test
    public void showDialogSendsYesToUnity() {
        mActivity.ShowDialog("Title", "Really?");
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Really?", shadowOf(dialog).getMessage().toString());
        // The icon id is read by reflection from the dialog's internal mAlert controller, and it
        // must be the app icon.
        Object alert = ReflectionHelpers.getField(dialog, "mAlert");
        assertEquals(R.drawable.app_icon, (int) ReflectionHelpers.<Integer>getField(alert, "mIconId"));
        assertEquals("YES", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("NO", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // The messages sent before the click are counted, so the click's single message is found
        // at that index.
        int sent = UnityPlayer.sentMessages.size();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(sent + 1, UnityPlayer.sentMessages.size());
        assertArrayEquals(new String[] { "AndroidDialogTask", "callBack", "Y" },
                UnityPlayer.sentMessages.get(sent));
    }

    @Test
    public void showDialogInJapanLabelsInJapaneseAndSendsNo() {
        // The default locale is changed only around ShowDialog and restored in finally, yet the
        // labels read afterwards are still Japanese, because they are fixed when the dialog is
        // built.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        try {
            mActivity.ShowDialog("t", "m");
            ShadowLooper.idleMainLooper();
        } finally {
            Locale.setDefault(before);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("はい", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("いいえ", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        int sent = UnityPlayer.sentMessages.size();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[] { "AndroidDialogTask", "callBack", "N" },
                UnityPlayer.sentMessages.get(sent));
    }

    // ---- saving a picture ----

    @Test
    public void savesThePictureUnderAUniqueNameAndRegistersIt() {
        // Saving needs mounted external storage; the last saving test shows what unmounted storage
        // does.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] jpeg = jpegBytes();

        // Two saves of the same bytes into one folder must give two files, so each name is unique
        // even within one run.
        mActivity.SaveToPictureAndMediaRegister("Usacolle", jpeg);
        mActivity.SaveToPictureAndMediaRegister("Usacolle", jpeg);
        ShadowLooper.idleMainLooper();

        File dir = new File(Environment.getExternalStorageDirectory(), "Usacolle");
        String[] names = dir.list();
        assertEquals(2, names.length);
        for (String name : names) {
            // Every name is digits followed by .jpg, and each file is non-empty and passed to the
            // media scanner.
            assertTrue(name, name.matches("\\d+\\.jpg"));
            File file = new File(dir, name);
            assertTrue(file.length() > 0);
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
        }
        assertEquals("Save complate.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadablePictureBytesWriteNoFile() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Four bytes that are no image decode to null, so nothing is written, toasted or scanned.
        mActivity.SaveToPictureAndMediaRegister("Broken", new byte[] { 1, 2, 3, 4 });
        ShadowLooper.idleMainLooper();

        String[] names = new File(Environment.getExternalStorageDirectory(), "Broken").list();
        // list() returns null when the folder was never created, so either outcome counts as
        // nothing written.
        assertTrue(names == null || names.length == 0);
        assertNull(ShadowToast.getLatestToast());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    public void noFolderNameSavesNothingSilentlyAndUnmountedStorageSaysSo() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An empty folder name saves nothing and shows no toast.
        mActivity.SaveToPictureAndMediaRegister("", jpegBytes());
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        mActivity.SaveToPictureAndMediaRegister("Usacolle", jpegBytes());
        ShadowLooper.idleMainLooper();
        assertEquals("SDcard is not recognized.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Usacolle").exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    // ---- ads ----

    @Test
    public void adCallsShowHideAndMoveThePlaceholderBanner() {
        // AdInstall and AdCreate add a placeholder TextView reading AD, which stays hidden until
        // AdShow.
        mActivity.AdInstall();
        mActivity.AdCreate();
        ShadowLooper.idleMainLooper();
        TextView banner = findBanner();
        assertNotNull(banner);
        assertEquals(View.GONE, banner.getVisibility());

        mActivity.AdShow();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, banner.getVisibility());

        // AD_TYPE_TOP pins the banner top and centre; 10 becomes both side margins and 20 both the
        // top and bottom margins.
        mActivity.AdSetPos(AdView.AD_TYPE_TOP, 10, 20);
        ShadowLooper.idleMainLooper();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, lp.gravity);
        assertEquals(10, lp.leftMargin);
        assertEquals(20, lp.topMargin);
        assertEquals(10, lp.rightMargin);
        assertEquals(20, lp.bottomMargin);

        mActivity.AdHide();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, banner.getVisibility());
    }

    // ---- Garbevan ----

    @Test
    public void garbevanCallsReachTheSdk() {
        mActivity.GarbevanLogin();
        // Each call starts DashboardActivity with a screen URL in the extra
        // com.garbevan.Garbevan.url: the home screen for login, the leaderboards screen for
        // GarbevanLbShow.
        Intent login = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(ScreenURLs.getHomeScreenURL(), login.getStringExtra("com.garbevan.Garbevan.url"));

        mActivity.GarbevanLbShow();
        Intent leaderboards = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), leaderboards.getComponent().getClassName());
        assertEquals(ScreenURLs.getLeaderboardsScreenURL(), leaderboards.getStringExtra("com.garbevan.Garbevan.url"));

        // a leaderboard as the server's master data gives it; offline the score is kept locally
        Preferences.saveJsonForCurrentLanguage(mActivity, "leaderboards",
                "{\"leaderboards\":[{\"id\":7,\"sort_by\":\"max\"}]}");
        mActivity.GarbevanLbSendScore(120, 7);
        GarbevanController controller = GarbevanController.getInstance();
        // The stored score is looked up by board and by the current user's id.
        assertEquals(120, LocalLeaderboardDB.getInstance().getCurrentScoreOnLeaderboard(
                controller.getLeaderboard(7), controller.getCurrentUser().getUserId()).score);

        // IsGarbevanLogin follows GarbevanCore's active-session flag: false before any login, true
        // once the flag is set.
        assertFalse(mActivity.IsGarbevanLogin());
        GarbevanCore.getInstance().setHasActiveSession(true);
        assertTrue(mActivity.IsGarbevanLogin());
    }

    // ---- helpers ----

    private static byte[] jpegBytes() {
        // ImageIO writes a real JPEG on the JVM, and a 4 by 4 RGB image is enough for the decode
        // to succeed.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the first view of the given type in a pre-order walk of the window, or null if there
     * is none.
     */
    private <T extends View> T findView(Class<T> type) {
        List<View> views = new ArrayList<View>();
        collect(mActivity.getWindow().getDecorView(), views);
        for (View view : views) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    private TextView findBanner() {
        List<View> views = new ArrayList<View>();
        collect(mActivity.getWindow().getDecorView(), views);
        for (View view : views) {
            // The banner is recognised by its text AD; contentEquals compares the CharSequence
            // without converting it to a String.
            if (view instanceof TextView && "AD".contentEquals(((TextView) view).getText())) {
                return (TextView) view;
            }
        }
        return null;
    }

    /**
     * Adds the view and then all of its descendants, each parent before its children.
     */
    private static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), into);
            }
        }
    }
}
