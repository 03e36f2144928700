/* Stand-in for the ad service behind AdView: no ad network, just a plain placeholder banner
 * (the word "AD" on a solid colour) laid over the activity with addContentView. */
package jp.co.quatenor.usacolle;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView {

    /** adSetPos types: 0 puts the banner at the top centre, any other value at the bottom centre. */
    public static final int AD_TYPE_TOP = 0;

    private static final String TAG = "AdView";
    private static final int BANNER_WIDTH_DP = 320;
    private static final int BANNER_HEIGHT_DP = 50;

    private static Activity mActivity;
    private static TextView mBanner;

    public static void adViewInit(Activity activity) {
        mActivity = activity;
    }

    /** Adds the banner, hidden, at the bottom centre; created once per activity. */
    public static void adViewLayoutCreate() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mBanner != null && mBanner.getContext() == mActivity) {
                    return;
                }
                float density = mActivity.getResources().getDisplayMetrics().density;
                mBanner = new TextView(mActivity);
                mBanner.setText("AD");
                mBanner.setTextColor(Color.WHITE);
                mBanner.setBackgroundColor(Color.DKGRAY);
                mBanner.setGravity(Gravity.CENTER);
                mBanner.setVisibility(View.GONE);
                mActivity.addContentView(mBanner, new FrameLayout.LayoutParams(
                        (int) (BANNER_WIDTH_DP * density), (int) (BANNER_HEIGHT_DP * density),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
                Log.i(TAG, "banner created");
            }
        });
    }

    public static void adViewStart() {
        setVisibility(View.VISIBLE);
    }

    public static void adViewStop() {
        setVisibility(View.GONE);
    }

    /** Places the banner at the edge chosen by adType, moved inwards by the padding. */
    public static void adSetPos(final int adType, final Rect padding) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mBanner == null) {
                    Log.w(TAG, "adSetPos before adViewLayoutCreate");
                    return;
                }
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBanner.getLayoutParams();
                params.gravity = (adType == AD_TYPE_TOP ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL;
                params.setMargins(padding.left, padding.top, padding.right, padding.bottom);
                mBanner.setLayoutParams(params);
            }
        });
    }

    private static void setVisibility(final int visibility) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mBanner == null) {
                    Log.w(TAG, "banner not created yet");
                    return;
                }
                mBanner.setVisibility(visibility);
            }
        });
    }
}
