/*
 * Runs a ten-second rematch countdown: a background thread ticks every 250 ms and posts redraws to
 * the Handler made in start(), which update a seconds number, an outer image per second and an
 * inner image per quarter second. OK and Cancel forward to GarbevanController's rematchOk and
 * rematchCancel; running out of time dismisses the dialog and calls rematchCancel itself. start()
 * must run on a thread with a Looper and after the dialog is shown, because the loop stops as soon
 * as it sees the dialog not showing.
 */
package com.garbevan.ui.parts;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbevan.GarbevanController;
import com.garbevan.R;

public class RematchDialog extends Dialog implements Runnable {

	public RematchDialog(Context context) {
		super(context, R.style.Theme_GarbevanAlertDialog);
		setContentView(R.layout.pn_alert03);
		
		setTitle("Rematch!");
		// At four ticks per second, starting from 10 seconds and index 0 takes 40 ticks to reach
		// 0.
		mSec = 10;
		mMSec = 0;
		
		countView = (TextView) findViewById(R.id.TextView02);
		secView = (ImageView) findViewById(R.id.ImageView01);
		msecView = (ImageView) findViewById(R.id.ImageView02);
		
		Button okBtn = (Button)findViewById(R.id.PositiveButton);
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GarbevanController controller = GarbevanController.getInstance();
				controller.rematchOk();
			}
		});
		
		Button cancelBtn = (Button)findViewById(R.id.NegativeButton);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GarbevanController controller = GarbevanController.getInstance();
				controller.rematchCancel();
			}
		});
		
		// Kept so the worker thread can poll isShowing().
		self = this;
	}
	
	public void start() {
		// The Handler binds to the calling thread's Looper, so updateState runs there rather than
		// on the worker thread.
		handler = new Handler();
		Thread th = new Thread(this);
		th.start();
	}
	
	/**
	 * The text and inner image come from the fields mSec and mMSec, the outer image from the sec
	 * argument; values outside 1-10 or 0-3 leave the resource id at 0.
	 */
	private void updateState(int sec, int msec) {
		countView.setText(String.valueOf(mSec));
		
		int resId1 = 0;
		int resId2 = 0;
		
		switch(mMSec) {
		case 0:
			resId2 = R.drawable.pn_timer_inner_circle1;
			break;
		case 1:
			resId2 = R.drawable.pn_timer_inner_circle2;
			break;
		case 2:
			resId2 = R.drawable.pn_timer_inner_circle3;
			break;
		case 3:
			resId2 = R.drawable.pn_timer_inner_circle4;
			break;
		}
		
		switch(sec) {
		case 1:
			resId1 = R.drawable.pn_timer_outer_circle1;
			break;
		case 2:
			resId1 = R.drawable.pn_timer_outer_circle2;
			break;
		case 3:
			resId1 = R.drawable.pn_timer_outer_circle3;
			break;
		case 4:
			resId1 = R.drawable.pn_timer_outer_circle4;
			break;
		case 5:
			resId1 = R.drawable.pn_timer_outer_circle5;
			break;
		case 6:
			resId1 = R.drawable.pn_timer_outer_circle6;
			break;
		case 7:
			resId1 = R.drawable.pn_timer_outer_circle7;
			break;
		case 8:
			resId1 = R.drawable.pn_timer_outer_circle8;
			break;
		case 9:
			resId1 = R.drawable.pn_timer_outer_circle9;
			break;
		case 10:
			resId1 = R.drawable.pn_timer_outer_circle10;
			break;
		}
		
		secView.setImageResource(resId1);
		msecView.setImageResource(resId2);
	}
	
	public Button getOkButton() {
		return (Button)findViewById(R.id.PositiveButton);
	}
	
	public Button getCancelButton() {
		return (Button)findViewById(R.id.NegativeButton);
	}
	
	@Override
	public void run() {
		while(true) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					updateState(mSec, mMSec);
				}
			});
			
			try {
				Thread.sleep(250);
			} catch(InterruptedException e) {
				e.printStackTrace();
			}
			
			// mMSec cycles 0 to 3; for example from (10, 3) the next tick wraps to (9, 0), so mSec
			// drops by one every four sleeps.
			mMSec ++;
			if(mMSec > 3) {
				mMSec = 0;
				mSec --;
			}
			
			// Ends the thread once the dialog has been dismissed or cancelled, such as after a
			// button press.
			if(!self.isShowing()) {
				break;
			}
			// Timeout path: after 40 ticks mSec reaches 0, so the dialog closes and the controller
			// gets the same rematchCancel call the Cancel button makes.
			if(mSec <= 0) {
				this.dismiss();
				GarbevanController controller = GarbevanController.getInstance();
				controller.rematchCancel();
				break;
			}
		}
	}
	
	private TextView countView;
	private ImageView secView;
	private ImageView msecView;
	private int mSec;
	private int mMSec;
	private Handler handler;
	private Dialog self;
}
