/*
 * Base screen that puts its content in a single FrameLayout created in onCreate and shares one
 * ProgressDialog among nested progress requests by counting them. Each showProgress must be
 * matched by a closeProgress. The dialog appears on the first request and is dismissed when the
 * count returns to zero, and onPause drops every pending request. The result codes RESULT_EXIT and
 * RESULT_DASHBOARD pass back through a stack of these activities, because each one that receives
 * either code sets it as its own result and finishes.
 */
package com.garbevan.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.garbevan.GarbevanActivity;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;

public abstract class BaseActivity extends GarbevanActivity {

	protected View footerView;
	private FrameLayout mGarbevanContentView;
	protected ProgressDialog mDialog;

	// RESULT_DASHBOARDに付随する情報は何もありません.

	public static final int RESULT_EXIT = 1;
	public static final int RESULT_DASHBOARD = 2;

	/**
	 * Must run before any content or progress method, since it creates the dialog and the
	 * container those methods use.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		mDialog = new ProgressDialog(this);
		mGarbevanContentView = new FrameLayout(this);
		setContentView(mGarbevanContentView);
	}

	protected void finishToGame() {
		setResult(RESULT_EXIT);
		finish();
	}

	protected void finishToDashboard() {
		setResult(RESULT_DASHBOARD);
		finish();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// On return from the background, the core session is verified again.
		GarbevanCore.getInstance().sessionVerify();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses the dialog and resets the counter, so the next showProgress after resuming
		// shows the dialog again instead of finding a count already above zero.
		if (isShowProgress()) {
			closeAllProgress();
		}
	}

	protected GarbevanController getGarbevanNet() {
		return garbevan;
	}

	protected void setGarbevanContent(View view)
	{
		// Replaces any previous content, and the new view fills the container.
		getGarbevanContentView().removeAllViews();
		getGarbevanContentView().addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	protected void setGarbevanContent(int layout)
	{
		View view = View.inflate(this, layout, null);
		setGarbevanContent(view);
	}

	protected FrameLayout getGarbevanContentView()
	{
		return mGarbevanContentView;
	}

	private ImageButton mSearchButton;
	private ImageButton mDismissButton;
	protected ImageButton getSearchButton() {
		return mSearchButton;
	}

	protected void showSearchButton() {
		mSearchButton.setVisibility(View.VISIBLE);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Example: a child finishes with RESULT_EXIT (1), so this activity also sets 1 and
		// finishes, and the chain unwinds. Any other code goes to the superclass.
		if( (resultCode == RESULT_EXIT) || (resultCode == RESULT_DASHBOARD) ){
			setResult(resultCode);
			finish();
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Number of showProgress calls not yet matched by closeProgress; closeProgress keeps it from
	 * going below zero.
	 */
	private int progressCount;

	protected boolean isShowProgress() {
		return progressCount > 0;
	}

	protected void showProgress(String message, boolean allowCancel) {
		// The post-increment means only the call that moves the count from 0 to 1 sets up and
		// shows the dialog. A nested call's message and cancel flag are ignored. The count still
		// rises when the activity is finishing or show throws, so the matching closeProgress still
		// balances it.
		if (progressCount++ == 0) {
			if(!this.isFinishing()){ //TODO 処理を保証しているが、onResumeやタッチイベントの停止などFinishing以外の部分にも影響が有るかもしれないので調査。
				try{
					mDialog.setCancelable(allowCancel);
					mDialog.setMessage(message);
					mDialog.show();
				}catch(WindowManager.BadTokenException btEx){
					btEx.printStackTrace();
				}
			}
			
		}
	}

	protected void showProgress(int messageResId, boolean allowCancel) {
		showProgress(getString(messageResId), allowCancel);
	}

	protected void showProgress(int messageResId) {
		showProgress(messageResId, false);
	}

	protected void closeProgress() {
		// progressCount が 0 を下回らないようにする.
		if (progressCount == 0) {
			return;
		}
		// Two nested requests: the first close takes the count from 2 to 1 and keeps the dialog,
		// and the second close takes it to 0 and dismisses it.
		if (--progressCount == 0) {
			mDialog.dismiss();
		}
	}

	protected void closeAllProgress() {
		// Unlike closeProgress, this drops all outstanding requests at once.
		if (progressCount > 0) {
			progressCount = 0;
			mDialog.dismiss();
		}
	}

	protected void disableMenu() {
	}

	protected boolean openErrorView(GarbevanError error) {
		boolean displayed = false;
		// True when the error code is "unknown" or its message or title resource id is -1. Only
		// then is the progress closed, and the flag tells the caller whether this path ran.
		displayed = ("unknown".equals(error.code)
			|| error.getErrorMessage() == -1
			|| error.getErrorTitle() == -1 );
		if (displayed) {
			openErrorView();
		}
		return displayed;
	}

	protected void openErrorView() {
		// Closes one progress level only, not all of them.
		this.closeProgress();
	}

}
