/*
 * Reports the screen size and a device identifier. The width and height are read from the main
 * activity's window manager on the first getter call and cached in static fields. The identifier
 * is the telephony device ID, or the Android ID when that is missing, and getEncryptedImei passes
 * it through Aes256 with a "!" prefix.
 */
package com.garbevan.api.util;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.garbevan.GarbevanController;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

public class AndroidTerminalUtil {
	private static int displayWidth;
	private static int displayHeight;
	
	/**
	 * Set only by init; until then either size getter calls init, which needs GarbevanController's
	 * main activity to be available.
	 */
	private static boolean hadInit = false;
	
	public static void init() {
		WindowManager wm = (WindowManager)GarbevanController.getMainActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();
		hadInit = true;
	}
	
	public static int getDisplayWidth() {
		if (!hadInit) {
			init();
		}
		return displayWidth;
	}
	public static int getDisplayHeight() {
		if (!hadInit) {
			init();
		}
		return displayHeight;
	}
	
	public static String getImei(Activity context) {
		try {
			TelephonyManager telephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = telephonyMgr.getDeviceId();
			
			// A null ID or one of fifteen zeros counts as having no usable device ID.
			if (deviceId == null || deviceId.equals("000000000000000")) {
				/*
				 * Fall back to the Android ID, with any ':' separators removed
				 */
				String androidDeviceId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
				StringBuffer buff = new StringBuffer(androidDeviceId.length());
				// Splitting on ':' and joining drops the separators, so "ab:cd:ef" becomes
				// "abcdef".
				String[] splitArray = androidDeviceId.split(":");
				for (String str : splitArray) {
					buff.append(str);
				}
				
				deviceId = buff.toString();
				PNLog.i(LogFilter.MISC, "Unique ID is mac address : " + deviceId);
			}
			
			return deviceId;
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String getEncryptedImei(Activity context, String key) {
		String imei = getImei(context);
		if (imei == null) {
			return null;
		}
		// Aes256.getString yields the ciphertext as lowercase hex, so a result looks like
		// "!3fa0…".
		String encrypted_imei = String.format("!%s", Aes256.getString(key, imei));
		return encrypted_imei;
	}
}
