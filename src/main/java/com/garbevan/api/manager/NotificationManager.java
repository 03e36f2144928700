/*
 * Queues short in-app banners and shows them one at a time in an inflated panel that slides down,
 * rests for about two and a half seconds, then slides back up. Each show overload appends a
 * Message to a FIFO queue and posts a delayed flush. flush takes the head message only when the
 * manager is started, views are attached and no animation is running. The animation's end callback
 * hides the panel and schedules the next flush, so the queue drains one message after another.
 * setup attaches the views and starts the queue; finish detaches them and stops it, keeping
 * pending messages.
 */
package com.garbevan.api.manager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbevan.GarbevanController;
import com.garbevan.R;
import com.garbevan.api.util.StringUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.LinkedList;

public class NotificationManager {

    /**
     * Set when a banner starts and cleared in the animation's end callback; while true, flush
     * leaves the queue untouched.
     */
    private boolean isAnimationRunning;
    /**
     * Side of the pn_icon image in pixels, cached across instances by resize; -1 means not yet
     * measured.
     */
    private static int mIconWidth = -1;
    private static int mIconHeight = -1;
    public View mNotificationView;
    /**
     * Pending messages in arrival order; show appends at the tail and flush removes from the head.
     */
    private LinkedList<Message> queue;
    /**
     * Gate for flush: while false, messages accumulate but nothing is shown.
     */
    private boolean mStarted;
    public View mNotificationPanel;

    public NotificationManager() {
        queue = new LinkedList<Message>();
    }

    /**
     * One queued banner: title, optional label, a format string with its arguments, an optional
     * image and an optional click listener for the panel.
     */
    private class Message {
        final Drawable image;
        final String title;
        final String message;
        final String extLabel;
        final View.OnClickListener listener;
        final Object[] args;
        Message(Drawable image, String title, String extLabel, String message, View.OnClickListener listener, Object... args) {
            this.image = image;
            this.title = title;
            this.message = message;
            this.extLabel = extLabel;
            this.listener = listener;
            this.args = args;
        }

        @Override
        public String toString() {
            // Returns an empty string when any text field or args is null, which is the case for
            // every message queued through the overloads without an extLabel parameter.
            if (args == null || message == null || extLabel == null || title == null)
                return "";
            return String.format("Message(title=%s, extLabel=%s, message=%s, args=[%s])", title, extLabel, message, StringUtil.join(args));
        }
    }

    /**
     * Synchronized on the same lock as flush, so the animation callbacks and flush see a
     * consistent flag.
     */
    private synchronized void setAnimationRunning(boolean _bool) {
        isAnimationRunning = _bool;
    }

    /**
     * Builds a fresh set per banner: it slides in from one own-height above over 500 ms, then
     * after a 3000 ms offset slides back up over 500 ms. The panel rests in place from 500 ms to
     * 3000 ms and is gone by 3500 ms.
     */
    AnimationSet createAnimation() {
        AnimationSet viewShowAnimation = new AnimationSet(false);
        TranslateAnimation translateAnimation1 =    new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF , 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        translateAnimation1.setDuration(500);
        TranslateAnimation translateAnimation2 =  new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF , 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        translateAnimation2.setDuration(500);
        translateAnimation2.setStartOffset(3000);

        viewShowAnimation.addAnimation(translateAnimation1);
        viewShowAnimation.addAnimation(translateAnimation2);
        viewShowAnimation.setAnimationListener(new Animation.AnimationListener(){

            @Override
            public void onAnimationEnd(Animation animation) {
                setAnimationRunning(false);
                // The panel is null after finish; then nothing is hidden and no further flush is
                // scheduled.
                if (mNotificationPanel != null) {
                    mNotificationPanel.setVisibility(View.INVISIBLE);
                    // Waits 500 ms after hiding before showing the next queued message, leaving a
                    // short gap between banners.
                    mNotificationPanel.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            flush();
                        }
                    }, 500);
                }
                else {
                    PNLog.e("onAnimationEnd. mNotificationPanel is null");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationStart(Animation animation) {
                setAnimationRunning(true);
            }
        });
        return viewShowAnimation;
    }

    public void setup(Context context, ViewGroup container) {

        // With a container given, View.inflate attaches the layout to it and returns the
        // container, so later lookups and bringToFront act on the container.
        mNotificationView = View.inflate(context, R.layout.pn_notification, container);
        mNotificationView.setDrawingCacheEnabled(true);
        mNotificationPanel = mNotificationView.findViewById(R.id.FrameLayout02);;
        // Starts hidden; flush makes it visible only for the length of a banner.
        mNotificationPanel.setVisibility(View.INVISIBLE);
        // Clears any flag left from an earlier setup so the first flush is not blocked.
        setAnimationRunning(false);

        // Shows anything that was queued before setup.
        start();
    }

    public void finish() {
        // With the views null, flush and the delayed callbacks do nothing; queued messages are
        // kept for a later setup.
        mNotificationView = null;
        mNotificationPanel = null;
        stop();
    }

    public void start() {
        mStarted = true;
        flush();
    }

    public void stop() {
        mStarted = false;
    }

    /**
     * Shows at most one message per call; the animation end callback calls it again, which is how
     * the queue drains.
     */
    synchronized void flush() {
        if (mStarted && !queue.isEmpty() && mNotificationView != null) {
            // The message stays queued; the running animation's end callback will retry.
            if (isAnimationRunning) {
                return;
            }
            // The message is removed before the view lookups, so if any lookup below returns null
            // it is discarded without being shown.
            Message msg = queue.poll();
            // message is a format string: for example "Score %d" with args 42 gives "Score 42"; a
            // literal percent sign must be written %%.
            PNLog.i(LogFilter.NOTIFICATION, msg.message == null ? "" : String.format(msg.message, msg.args));

            TextView title_text = (TextView)mNotificationView.findViewById(R.id.TextView01);
            if (title_text == null) {
                return;
            }
            TextView detail_text = (TextView)mNotificationView.findViewById(R.id.TextView02);
            if (detail_text == null) {
                return;
            }
            TextView ext_label_text = (TextView)mNotificationView.findViewById(R.id.TextView03);
            if (ext_label_text == null) {
                return;
            }
            ImageView imageView = (ImageView)mNotificationView.findViewById(R.id.ImageView02);
            if (imageView == null) {
                return;
            }

            mNotificationView.bringToFront();
            title_text.setText(msg.title);
            ext_label_text.setText(msg.extLabel);
            detail_text.setText(msg.message == null ? "" : String.format(msg.message, msg.args));
            if (null != msg.image) {
                // The image must be a BitmapDrawable; any other Drawable type fails this cast.
                Bitmap bitmap = ((BitmapDrawable)msg.image).getBitmap();
                Bitmap resized = resize(bitmap);
                imageView.setImageBitmap(resized);
            }
            else {
                // Clears the previous banner's image when this message has none.
                imageView.setImageBitmap(null);
            }
            if (null != msg.listener) {
                mNotificationPanel.setOnClickListener(msg.listener);
            } else {  // null listener
                // Clearing matters: otherwise the previous message's listener would stay on the
                // panel.
                mNotificationPanel.setOnClickListener(null);
            }
            mNotificationPanel.setVisibility(View.VISIBLE);
            // Set here under the flush lock, before the animation starts, so a flush that arrives
            // before onAnimationStart cannot start a second banner.
            isAnimationRunning = true;
            mNotificationPanel.startAnimation(createAnimation());
        }

    }

    /**
     * Main entry point. It queues the message and, once setup has run, schedules flush 100 ms
     * later on the panel's thread; before setup the message waits until start flushes it.
     */
    public void show(Drawable image, String title, String extLabel, String message, View.OnClickListener listener, Object... args) {
        queue.add(new Message(image, title, extLabel, message, listener, args));
        if ( mNotificationPanel != null) {
            mNotificationPanel.postDelayed(new Runnable() {
                @Override
                public void run() {
                    flush();
                }
            }, 100);
        }
    }

    /**
     * Passes a null extLabel, so the label view gets null text.
     */
    public void show(Drawable image, String title, String message, View.OnClickListener listener, Object... args) {
        show(image, title, null, message, listener, args);
    }

    /**
     * Title and message come from string resources and no click listener is set; the image still
     * has to be a bitmap for flush.
     */
    public void show(Resources resources, int image, int title, int message, Object... args) {
        show(resources.getDrawable(image), resources.getString(title), resources.getString(message), null, args);
    }
    public void show(Resources resources, Drawable image, int title, int message, Object... args) {
        show(image, resources.getString(title), resources.getString(message), null, args);
    }
    public void show(Resources resources, int image, String title, String message, View.OnClickListener listener, Object... args) {
        show(resources.getDrawable(image), title, message, listener, args);
    }

    /**
     * Scales any bitmap to a square 0.6 times the pn_icon width, ignoring the source's own aspect
     * ratio.
     */
    private static Bitmap resize(Bitmap bmp) {
        if (mIconHeight == -1 || mIconWidth == -1)
        {
            Context context = GarbevanController.getInstance().getConfig().getGameContext();
            Bitmap bmpIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.pn_icon);
            // Both sides take the icon's width, so the target is always square.
            mIconHeight = mIconWidth = bmpIcon.getWidth();
        }

        int w = bmp.getWidth();
        int h = bmp.getHeight();

        // スケール比を変更する場合はこの辺りを変更すればよい
        double scale = 0.6;
        int newWidth = (int)(mIconWidth * scale);
        int newHeight = (int)(mIconHeight * scale);

        // Example: an icon width of 80 gives a 48-pixel target, so a 100x50 source scales by 0.48
        // and 0.96 to 48x48.
        float scaleWidth = ((float) newWidth) / w;
        float scaleHeight = ((float) newHeight) / h;

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();

        // resize the Bitmap
        matrix.postScale(scaleWidth, scaleHeight);

        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);

        return resizedBitmap;
    }
}
