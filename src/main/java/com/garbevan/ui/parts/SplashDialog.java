/*
 * Shows a splash image fetched from the Splash's image URL inside a padded frame with a dismiss
 * button. The constructor starts loading the bitmap on a background thread; show() then polls
 * every 200 ms behind an indeterminate ProgressDialog until the bitmap arrives or loading fails,
 * and only then sizes the image button to fit the display and shows the dialog. Touching the image
 * or the dismiss button closes the dialog and reports it to the SplashManagerListener; touching
 * the image also, when the splash has a link, pings the visit and opens the link through
 * MarketUtil on the main looper.
 */
package com.garbevan.ui.parts;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.garbevan.GarbevanController;
import com.garbevan.R;
import com.garbevan.Splash;
import com.garbevan.api.manager.SplashManagerListener;
import com.garbevan.api.util.AndroidTerminalUtil;
import com.garbevan.api.util.MarketUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

import java.io.IOException;

public class SplashDialog extends Dialog {
	/**
	 * Bitmap sides are first multiplied by this factor before being shrunk to fit the display.
	 */
	private static final int IMAGE_MAX_MAGNIFICATION = 2;
	/**
	 * Frame padding in pixels; together with PADDING_BACKIMAGE_SIZE it takes (25 + 10) * 2 = 70
	 * off each side length in calculateImageButtonLayout.
	 */
	private static final int PADDING_DISSMISSBUTTON_SIZE = 25;
	private static final int PADDING_BACKIMAGE_SIZE = 10;
	
	private Splash mSplash;
	private Bitmap mImage;
	private ImageButton mImageButton;
	private ImageButton mDissmissButton;
	private FrameLayout mBaseFrameLayout;
	/**
	 * No-op default so callbacks can be made without null checks when no listener is passed.
	 */
	private SplashManagerListener mListener = new SplashManagerListener() {
		@Override
		public void onTouchSplash() {}
		
		@Override
		public void onTouchDismissSplash() {}
		
		@Override
		public void onShowDialog() {}
	};
	private ProgressDialog mDialog;
	private Runnable mShowRunnable;
	/**
	 * Written by the loader thread and read by show() on another thread; volatile so the poll sees
	 * the failure.
	 */
	private volatile boolean mLoadFailed;
	
	public SplashDialog(Context context, Splash splash, SplashManagerListener listener) {
		super(context, R.style.Theme_SplashAlertDialog);
		
		PNLog.d(LogFilter.SPLASH, "Start. " + System.currentTimeMillis());
		setContentView(R.layout.pn_alert_splash);
		
		// A null listener keeps the no-op default.
		if (null != listener) mListener = listener;
		
		mImageButton       = (ImageButton)findViewById(R.id.splash_imageButton);
		mDissmissButton    = (ImageButton)findViewById(R.id.splash_dissmissButton);
		mBaseFrameLayout   = (FrameLayout)findViewById(R.id.splash_baseFrameLayout);
		mSplash            = splash;
		
		// One instance reused by every retry so show() can re-post itself.
		mShowRunnable = new Runnable() {
			@Override
			public void run() {
				SplashDialog.this.show();
			}
		};
		
		mDialog = new ProgressDialog(context);
		mDialog.setTitle("");
		mDialog.setMessage("Loading. Please wait...");
		mDialog.setIndeterminate(true);
		
		// Loads the image off the UI thread. If it is not an image or an IOException occurs, loading has failed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A null bitmap is treated like an IOException: loading has failed.
					mImage = MiscUtil.createBitmap(Uri.parse(mSplash.getImageUrl()));
					mLoadFailed = mImage == null;
				} catch (IOException e) {
					e.printStackTrace();
					mLoadFailed = true;
				}
			}
		}).start();
		
		PNLog.d(LogFilter.SPLASH, "End");
	}
	
	@Override
	public void show() {
		
		// Once the bitmap has arrived, the progress dialog is closed and the whole layout is built
		// before the base show().
		if (null != mImage) {
			if (mDialog.isShowing()) mDialog.dismiss();
			
			PNLog.d(LogFilter.SPLASH, "Start. " + System.currentTimeMillis());
			setImageButton(mImage);
			setDissmissButton();
			FrameLayout.LayoutParams img_params = this.calculateImageButtonLayout(mImage);
			mImageButton.setLayoutParams(img_params);
			setFrameLayoutPadding();
			setImageButtonPadding();
			
			// Reached only on this branch, so when loading fails no splash appears and
			// onShowDialog is never reported.
			mListener.onShowDialog();
			
			super.show();
		}
		else if (mLoadFailed) {
			// Image could not be loaded: close the progress dialog and stop retrying
			if (mDialog.isShowing()) mDialog.dismiss();
		}
		else {
			// Image still loading: show progress and retry shortly
			if (!mDialog.isShowing()) {
				// The guard keeps repeated retries from re-showing a progress dialog that is
				// already up.
				mDialog.show();
			}
			// Re-enters show() every 200 ms until the image has arrived or loading has failed.
			new Handler().postDelayed(mShowRunnable, 200);
		}
	}
	
	private void setImageButton(Bitmap img) {
		mImageButton.setImageBitmap(img);
		mImageButton.setOnClickListener(new ClickEvent());
	}
	
	private void setDissmissButton() {
		final Dialog dialog = this;
		mDissmissButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				mListener.onTouchDismissSplash();
			}
		});

	}
	
	private void setFrameLayoutPadding() {
		mBaseFrameLayout.setPadding(
				PADDING_DISSMISSBUTTON_SIZE,
				PADDING_DISSMISSBUTTON_SIZE,
				PADDING_DISSMISSBUTTON_SIZE,
				PADDING_DISSMISSBUTTON_SIZE
		);
	}
	
	private void setImageButtonPadding() {
		mImageButton.setPadding(
				PADDING_BACKIMAGE_SIZE,
				PADDING_BACKIMAGE_SIZE,
				PADDING_BACKIMAGE_SIZE,
				PADDING_BACKIMAGE_SIZE
		);
	}
	
	/**
	 * Fits the doubled bitmap, minus padding, inside the display minus padding, keeping its aspect
	 * ratio when it has to shrink, and writes the size into the button's existing layout params.
	 */
	private FrameLayout.LayoutParams calculateImageButtonLayout(Bitmap bitmap) {
		FrameLayout.LayoutParams params;
		int mag_bm_width  = 0;
		int mag_bm_height = 0;
		
		// Worked example: a 300x200 bitmap gives (600 - 70) x (400 - 70) = 530 x 330.
		int bm_width  = (bitmap.getWidth()  * IMAGE_MAX_MAGNIFICATION) - (PADDING_DISSMISSBUTTON_SIZE + PADDING_BACKIMAGE_SIZE) * 2;
		int bm_height = (bitmap.getHeight() * IMAGE_MAX_MAGNIFICATION) - (PADDING_DISSMISSBUTTON_SIZE + PADDING_BACKIMAGE_SIZE) * 2;
		
		// On a 480x800 display this leaves 410 x 730.
		int dp_width  = (AndroidTerminalUtil.getDisplayWidth()  - (PADDING_DISSMISSBUTTON_SIZE + PADDING_BACKIMAGE_SIZE) * 2);
		int dp_height = (AndroidTerminalUtil.getDisplayHeight() - (PADDING_DISSMISSBUTTON_SIZE + PADDING_BACKIMAGE_SIZE) * 2);
		
		PNLog.d(LogFilter.SPLASH, "Size(w:h) Bitmap " + bm_width + ":" + bm_height + " Display " + dp_width + ":" + dp_height);
		// Both sides fit, so the doubled size is used unchanged.
		if ((bm_width < dp_width) && (bm_height < dp_height)) {
			PNLog.d(LogFilter.SPLASH, "Display both size is larger than.");
			mag_bm_width  = bm_width;
			mag_bm_height = bm_height;
		}
		else if ((dp_width < bm_width) && (dp_height < bm_height)) {
			float f_mag_bm_w = (float)dp_width  / (float)bm_width;
			float f_mag_bm_h = (float)dp_height / (float)bm_height;
			
			PNLog.d(LogFilter.SPLASH, "Bitmap both size is larger than.  mag(w:h) " + f_mag_bm_w + ":" + f_mag_bm_h);
			if (f_mag_bm_w < f_mag_bm_h) {
				mag_bm_width  = dp_width;
				mag_bm_height = (int)((dp_width / (float)bm_width)  * (float)bm_height);
			}
			else {
				mag_bm_height = dp_height;
				mag_bm_width  = (int)((dp_height / (float)bm_height)  * (float)bm_width);
			}
		}
		else if (dp_width < bm_width) {
			PNLog.d(LogFilter.SPLASH, "Bitmap width is larger than.");
			mag_bm_width  = dp_width;
			mag_bm_height = (int)((dp_width / (float)bm_width)  * (float)bm_height);
		}
		else if (dp_height < bm_height) {
			PNLog.d(LogFilter.SPLASH, "Bitmap height is larger than.");
			mag_bm_height = dp_height;
			mag_bm_width  = (int)((dp_height / (float)bm_height)  * (float)bm_width);
		}
		
		
		// The cast requires the button's parent in the layout to be a FrameLayout.
		params = (FrameLayout.LayoutParams)mImageButton.getLayoutParams();
		
		params.height = mag_bm_height;
		params.width  = mag_bm_width;
		
		PNLog.d(LogFilter.SPLASH, "Layout(w:h) " + params.width + ":" + params.height);
		
		return params;
	}
	
	private class ClickEvent implements View.OnClickListener {
		public void onClick(View v) {
			// Dismissed and the listener notified before the link check, so a splash without a
			// link just closes.
			SplashDialog.this.dismiss();
			mListener.onTouchSplash();
			if (mSplash.getLinkUrl() == null) { return; }
			// The ping and the market call are posted to the main activity's looper, so they run
			// on the main thread.
			Handler h = new Handler(GarbevanController.getMainActivity().getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					GarbevanController.getInstance().getSplashManager().pingVisited(String.valueOf(mSplash.getSplashId()));
					MarketUtil.gotoAndroidMarket(GarbevanController.getInstance().getAppContext(), mSplash.getLinkUrl());
				}
			});
		}
	}
}
