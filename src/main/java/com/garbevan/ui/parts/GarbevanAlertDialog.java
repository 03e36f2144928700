/*
 * Builds a themed alert with a title, a message and either a single OK button or OK plus Cancel,
 * chosen by alertType. Both constructors wire the same handlers: OK dismisses, Cancel (present
 * only in the two-button layout) cancels, and button text takes the PlatformConfig color when its
 * flag is set. show() and onKeyDown adjust the base Dialog so an invalid window token does not
 * throw and the back key is not passed on.
 */
package com.garbevan.ui.parts;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.garbevan.PlatformConfig;
import com.garbevan.R;

public class GarbevanAlertDialog extends Dialog {
	public static final int ALERT_TYPE_OK = 0;
	public static final int ALERT_TYPE_OK_AND_CANCEL = 1;

	public GarbevanAlertDialog(Context context, String title, String message, int alertType) {
		super(context, R.style.Theme_GarbevanAlertDialog);
		// Only ALERT_TYPE_OK picks the single-button layout; any other value, not just
		// ALERT_TYPE_OK_AND_CANCEL, gets the OK/Cancel layout.
		setContentView(alertType == ALERT_TYPE_OK ? 
				R.layout.pn_alert_ok : 
				R.layout.pn_alert_okcancel);
		
		setTitle(title);
		TextView text = (TextView)findViewById(R.id.TextView01);
		text.setText(message);
		
		getOkButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Null with the single-button layout, which has no NegativeButton, hence the null checks
		// below.
		Button cancelButton = getCancelButton();
		if (cancelButton != null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cancel();
				}
			});
		}
		
		if(PlatformConfig.getInstance().isUseOriginalAleartButtonColor()) {
			getOkButton().setTextColor(PlatformConfig.getInstance().getGarbevanAlertButtonColor());
			if(cancelButton != null) {
				cancelButton.setTextColor(PlatformConfig.getInstance().getGarbevanAlertButtonColor());
			}
		}
	}
	
	/**
	 * Same as the other constructor except that the OK button's label is replaced with the given
	 * text.
	 */
	public GarbevanAlertDialog(Context context,
			String button,
			String title,
			String message,
			int alertType) {
		super(context, R.style.Theme_GarbevanAlertDialog);
		setContentView(alertType == ALERT_TYPE_OK ? 
				R.layout.pn_alert_ok : 
				R.layout.pn_alert_okcancel);
		
		setTitle(title);
		TextView text = (TextView)findViewById(R.id.TextView01);
		text.setText(message);
		getOkButton().setText(button);
		
		getOkButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		
		Button cancelButton = getCancelButton();
		if (cancelButton != null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cancel();
				}
			});
		}
		
		if(PlatformConfig.getInstance().isUseOriginalAleartButtonColor()) {
			getOkButton().setTextColor(PlatformConfig.getInstance().getGarbevanAlertButtonColor());
			if(cancelButton != null) {
				cancelButton.setTextColor(PlatformConfig.getInstance().getGarbevanAlertButtonColor());
			}
		}
	}

	public Button getOkButton() {
		return (Button)findViewById(R.id.PositiveButton);
	}
	
	/**
	 * Returns null when the OK-only layout is in use.
	 */
	public Button getCancelButton() {
		return (Button)findViewById(R.id.NegativeButton);
	}
	
	@Override
	public void show() {
		// A BadTokenException from the window manager is printed and swallowed, so the caller
		// keeps running and the dialog simply does not appear.
		try {
			super.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling the base class keeps Dialog's own back-key handling from
		// running, so the back key does not cancel the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
