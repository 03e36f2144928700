/*
 * Tracks whether the device has an active, connected network and tells listeners when that
 * changes. updateStatus asks ConnectivityManager for the current state through
 * getLatestStatusFromManager and compares it with the remembered isConnect. It calls the
 * controller's connection status listeners only when the state differs, then stores and returns
 * the new value.
 */
package com.garbevan.api.networklmpl;

import android.content.Context;
import android.net.ConnectivityManager;

import com.garbevan.GarbevanController;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

public class NetworkDeviceMonitor {
	
	private ConnectivityManager mConnectivityManager;
	private boolean isConnect;
	
	public NetworkDeviceMonitor() {
	}
	
	public boolean updateStatus() {
		boolean nowStatus = getLatestStatusFromManager();
		if (isConnect != nowStatus) {
	        PNLog.i(LogFilter.SESSION, "Network Device Info. now:" + isConnect + ". changed? true");
	        
	        if (GarbevanController.getInstance() != null)
	        	GarbevanController.getInstance().getConnectionStatusManager().callDeviceStatusListeners(nowStatus);
	    } else {
	    	PNLog.i(LogFilter.SESSION, "Network Device Info. now:" + isConnect + ". changed? false");
	    }
		isConnect = nowStatus;
		return isConnect;
		
	}
	
	private boolean getLatestStatusFromManager() {
		boolean is = false;
		// Needs GarbevanController to be initialised; unlike updateStatus, there is no null check
		// here.
		mConnectivityManager = (ConnectivityManager)GarbevanController.getInstance().getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// With no active network the result stays false, so that case counts as disconnected.
		if (mConnectivityManager.getActiveNetworkInfo() != null)
			is = mConnectivityManager.getActiveNetworkInfo().isConnected();
		
		return is;
	}
}
