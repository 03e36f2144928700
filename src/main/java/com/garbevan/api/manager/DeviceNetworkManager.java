/*
 * Tracks whether mobile data or Wi-Fi is up and reports availability, true when either one is, to
 * a single listener. Mobile state comes from a telephony data-connection callback and Wi-Fi state
 * from a receiver for scan-result broadcasts; both update their flag and then call
 * changeNetworkState. The receiver is registered per Context, and registerStates records each one
 * so repeated register or unregister calls are not passed to the system twice.
 */
package com.garbevan.api.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

public class DeviceNetworkManager {

	private WifiManager wifiManager;
	private TelephonyManager telephonyManager;
	private WifiReceiver wifiReceiver;
	private IntentFilter filter;

	private boolean isAvailable;
	private boolean is3GConnecting;
	private boolean isWifiConnecting;

	private DeviceNetworkManagerListener mListener;
	
	private Map<Context, Boolean> registerStates;
	 
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onDataConnectionStateChanged(int state) {
			super.onDataConnectionStateChanged(state);

			// Any state other than disconnected or suspended, including connecting, counts as
			// mobile data being up.
			if (state == TelephonyManager.DATA_DISCONNECTED
					|| state == TelephonyManager.DATA_SUSPENDED) {
				is3GConnecting = false;
			} else {
				is3GConnecting = true;
			}
			changeNetworkState();
		}
	};

	/**
	 * The listener is called once before the constructor returns, so it must be non-null and
	 * ready; the scan request leads to a scan-results broadcast that refreshes the Wi-Fi flag.
	 */
	public DeviceNetworkManager(Context context, final DeviceNetworkManagerListener listener) {
		mListener = listener;
		registerStates = new HashMap<Context, Boolean>();
		
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager.getDataState() == TelephonyManager.DATA_DISCONNECTED
				|| telephonyManager.getDataState() == TelephonyManager.DATA_SUSPENDED) {
			is3GConnecting = false;
		} else {
			is3GConnecting = true;
		}
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

		isWifiConnecting = false;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi counts as up when the radio is enabling or enabled, which does not mean it is
		// joined to a network.
		if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING
				|| wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			isWifiConnecting = true;
		} else {
			isWifiConnecting = false;
		}
		wifiReceiver = new WifiReceiver();
		filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		setRegisterState(context, true);
		wifiManager.startScan();
		changeNetworkState();
	}

	public boolean getIsAvailable() {
		return isAvailable;
	}


    private void setRegisterState(Context context, Boolean isRegister) {
    	if (isRegister) {
    		context.registerReceiver(wifiReceiver, filter);
    	} else {
    		context.unregisterReceiver(wifiReceiver);
    	}
		registerStates.put(context, isRegister);
    }
    
	public void registerReceiver(Context context) {
		if (wifiReceiver != null && registerStates != null) {
			if (registerStates.containsKey(context)) {
				Boolean isRegistered = registerStates.get(context);
				if (!isRegistered) setRegisterState(context, true);
			} else {
				setRegisterState(context, true);
			}
		}
	}
	/**
	 * A Context never registered here is ignored, and so is one already unregistered.
	 */
	public void unregisterReceiver(Context context) {
		if (wifiReceiver != null && registerStates != null) {
			if (registerStates.containsKey(context)) {
				Boolean isRegistered = registerStates.get(context);
				if (isRegistered) setRegisterState(context, false);
			}
		}
	}

	private class WifiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING
					|| wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				isWifiConnecting = true;
			} else {
				isWifiConnecting = false;
			}
			changeNetworkState();
		}
	}

	private void changeNetworkState() {
		isAvailable = false;
		if (is3GConnecting || isWifiConnecting) {
			isAvailable = true;
		}
		mListener.onChangeNetworkState(isAvailable, isWifiConnecting);
	}
}
