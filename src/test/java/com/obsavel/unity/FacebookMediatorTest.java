/*
 * Runs FacebookMediator inside a started MainActivity as Unity uses it, and reads each outcome
 * from the last entry of UnityPlayer.sentMessages; lastMessage also checks that entry against the
 * mediator's polled result. startGame sets the app id, the delegate object and method that every
 * result goes to, and turns toasts on. Tests then sign in, post through request, dialog or
 * dialogWithPicture, and read back with a GET to see what reached the Graph side. Work that the
 * mediator posts to the main looper runs only when a test idles the looper. The OK button of the
 * picture dialog posts on a thread of its own, which is why waitUntil exists.
 */
package com.obsavel.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.facebook.android.Facebook;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import jp.co.quatenor.usacolle.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The game's Facebook bridge as Unity drives it: MainActivity hosts the player, the game makes a
 * FacebookMediator and reads every result from the messages sent to its delegate.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookMediatorTest {

    /**
     * The one permission that every sign-in through signIn passes to authorize.
     */
    private static final String[] PERMISSIONS = { "publish_stream" };

    private MainActivity mActivity;
    private FacebookMediator mMediator;

    @Before
    public void startGame() {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mMediator = new FacebookMediator();
        // The app id. Tokens granted afterwards begin with it followed by a bar, as the sign-in
        // test checks.
        mMediator.initialize("1234567890");
        // Every result goes to the OnResult method of the object FacebookTask, and lastMessage
        // checks both names on each read.
        mMediator.setResultDelegate("FacebookTask", "OnResult");
        mMediator.SetResultShowToastEnable(true);
        // Cleared after setup, so lastMessage never returns a message left over from setup.
        UnityPlayer.sentMessages.clear();
    }

    /** The result sent to Unity last; the mediator keeps the same one for polling. */
    private String lastMessage() {
        // Each sent message holds the object, the method and the payload in that order; the
        // payload is the result.
        String[] last = UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
        assertEquals("FacebookTask", last[0]);
        assertEquals("OnResult", last[1]);
        assertTrue(mMediator.isCompleted());
        assertEquals(last[2], mMediator.getResult());
        return last[2];
    }

    private void signIn() {
        mMediator.authorize(0, PERMISSIONS);
        // Sign-in completes on the main looper, so idling the looper here makes its result message
        // present when signIn returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signsInPostsReadsBackAndLogsOut() throws Exception {
        signIn();
        assertEquals("login_ok", lastMessage());
        assertTrue(mMediator.isSessionValid());
        assertTrue(mMediator.getAccessToken().startsWith("1234567890|"));
        assertTrue(mMediator.getAccessExpires() > System.currentTimeMillis());

        // Parameters come as key and value pairs; the unpaired trailing element odd is dropped, as
        // the read-back below shows.
        mMediator.request("me/feed", new String[] { "message", "Hi from the game", "odd" }, "POST");
        String postId = new JSONObject(lastMessage()).getString("id");
        // The success toast is posted to the main looper, so it shows only after the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Post success.", ShadowToast.getTextOfLatestToast());

        mMediator.request("me/feed", null, "GET");
        JSONObject post = new JSONObject(lastMessage()).getJSONArray("data").getJSONObject(0);
        assertEquals(postId, post.getString("id"));
        assertEquals("Hi from the game", post.getString("message"));
        assertFalse(post.has("odd"));

        // The token and expiry are taken before logout, which clears them, and are handed back as
        // a later run of the game would do.
        String token = mMediator.getAccessToken();
        long expires = mMediator.getAccessExpires();
        mMediator.logout();
        assertFalse(mMediator.isSessionValid());
        assertNull(mMediator.getAccessToken());

        // the game keeps the token and gives it back on its next run
        mMediator.setAccessToken(token);
        mMediator.setAccessExpires(expires);
        assertTrue(mMediator.isSessionValid());
        mMediator.request("me/feed", null, "GET");
        assertEquals(postId, new JSONObject(lastMessage()).getJSONArray("data").getJSONObject(0).getString("id"));
    }

    @Test
    public void requestWithAPictureUploadsIt() throws Exception {
        signIn();
        byte[] picture = png();
        // The four-argument request uploads the bytes with the post; the GET below returns them in
        // base64 under picture.
        mMediator.request("me/photos", new String[] { "name", "My rabbits" }, "POST", picture);
        new JSONObject(lastMessage()).getString("id");

        mMediator.request("me/photos", null, "GET");
        JSONObject photo = new JSONObject(lastMessage()).getJSONArray("data").getJSONObject(0);
        assertEquals("My rabbits", photo.getString("name"));
        // Byte-for-byte equality shows that the uploaded PNG comes back unchanged.
        assertArrayEquals(picture, Base64.getDecoder().decode(photo.getString("picture")));
    }

    @Test
    public void dialogPostsWhatItIsGiven() throws Exception {
        signIn();
        // dialog takes the same key and value array, and its result is the word completed rather
        // than a post id.
        mMediator.dialog("feed", new String[] { "name", "Usacolle", "caption", "Collect them all" });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("completed", lastMessage());
        assertEquals("Post success.", ShadowToast.getTextOfLatestToast());

        mMediator.request("me/feed", null, "GET");
        JSONObject post = new JSONObject(lastMessage()).getJSONArray("data").getJSONObject(0);
        assertEquals("Collect them all", post.getString("caption"));
    }

    @Test
    public void dialogWithPictureSendsTheEditedTextOnOk() throws Exception {
        signIn();
        mMediator.dialogWithPicture("Usacolle", "A new rabbit!", png());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        // The caption is an EditText inside the dialog's custom view and starts out as the given
        // message.
        EditText text = findEditText(dialog);
        assertEquals("A new rabbit!", text.getText().toString());
        text.setText("Two new rabbits!");
        // Cleared so that waitUntil waits for the message the OK click produces, not the one from
        // sign-in.
        UnityPlayer.sentMessages.clear();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK posts on a thread of its own, so its message can arrive after the click has returned.
        waitUntil(() -> !UnityPlayer.sentMessages.isEmpty());
        assertFalse(dialog.isShowing());
        // The result is the new photo's JSON; reading its id fails the test if there is none.
        new JSONObject(lastMessage()).getString("id");

        mMediator.request("me/photos", null, "GET");
        JSONObject photo = new JSONObject(lastMessage()).getJSONArray("data").getJSONObject(0);
        assertEquals("Two new rabbits!", photo.getString("name"));
    }

    @Test
    public void dialogWithPictureCancelledSendsNothing() throws Exception {
        signIn();
        mMediator.dialogWithPicture("Usacolle", "A new rabbit!", png());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Cancel sends cancelled and uploads nothing, so the photo list read back is empty.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancelled", lastMessage());

        mMediator.request("me/photos", null, "GET");
        assertEquals(0, new JSONObject(lastMessage()).getJSONArray("data").length());
    }

    @Test
    public void cancelledAndFailedSignIn() {
        // Each outcome is set just before the sign-in it should end: a cancel answers
        // login_cancel, and both error kinds answer login_error.
        Facebook.setNextAuthorizeOutcome(Facebook.AUTHORIZE_CANCEL);
        signIn();
        assertEquals("login_cancel", lastMessage());
        assertFalse(mMediator.isSessionValid());

        Facebook.setNextAuthorizeOutcome(Facebook.AUTHORIZE_FACEBOOK_ERROR);
        signIn();
        assertEquals("login_error", lastMessage());

        Facebook.setNextAuthorizeOutcome(Facebook.AUTHORIZE_DIALOG_ERROR);
        signIn();
        assertEquals("login_error", lastMessage());
        assertFalse(mMediator.isSessionValid());
    }

    @Test
    public void requestBeforeSignInFailsAndOffersToSignIn() throws Exception {
        // No sign-in has happened, so the post fails at once and offers a retry dialog titled
        // Failed to post.
        mMediator.request("me/feed", new String[] { "message", "Hi" }, "POST");
        assertEquals("error", lastMessage());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog retry = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Failed to post.", shadowOf(retry).getTitle().toString());

        // Pressing the positive button of the retry dialog asks for a new sign-in.
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // authorize was never called, so there are no permissions to sign in again with
        assertEquals("error", lastMessage());
        assertFalse(mMediator.isSessionValid());

        // Without a session the feed dialog also answers error.
        mMediator.dialog("feed", new String[] { "name", "Usacolle" });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error", lastMessage());

        mMediator.dialogWithPicture("Usacolle", "A new rabbit!", png());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Cleared so that the error read below comes from this OK press.
        UnityPlayer.sentMessages.clear();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The failure shows a new Failed to post. alert, so waiting for a different latest dialog
        // waits for that failure.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertEquals("error", lastMessage());
        // A failed post shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Failed to post.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void offlineShowsTheToastAndSendsNothingOut() throws Exception {
        signIn();
        // With no active network the device is offline for the mediator. Each call then ends at
        // once with the connection toast.
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        mMediator.request("me/feed", new String[] { "message", "Hi" }, "POST");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancelled", lastMessage());
        assertEquals("Are not connected to the Internet", ShadowToast.getTextOfLatestToast());

        mMediator.authorize(0, PERMISSIONS);
        shadowOf(Looper.getMainLooper()).idle();
        // Even a new sign-in is cancelled while offline, with login_cancel.
        assertEquals("login_cancel", lastMessage());

        mMediator.dialogWithPicture("Usacolle", "A new rabbit!", png());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancelled", lastMessage());
        // No caption dialog opens while offline, and the earlier session stays valid because
        // nothing was sent.
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertTrue(mMediator.isSessionValid());
    }

    /** Idles the main looper until the condition holds, a few seconds at most (OK posts on a thread of its own). */
    private static void waitUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Five seconds at most. The condition is checked before each sleep, so a condition that
        // already holds returns without idling.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4 by 4 bitmap compressed to PNG gives valid image bytes for the uploads and dialogs.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static EditText findEditText(AlertDialog dialog) {
        // android.R.id.custom is the frame that the dialog's custom view is placed in.
        android.view.ViewGroup layout = (android.view.ViewGroup) dialog.findViewById(android.R.id.custom);
        return find(layout);
    }

    /**
     * Depth-first search that returns the first EditText it meets, or null if the tree holds none.
     */
    private static EditText find(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
