/*
 * Posts to /device/transfer. On success it calls onTransferSuccess and ignores the body of the
 * response entirely.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.DeviceManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

/** Transfer data task
 * POST /device/transfer
 * 
 */
public class DeviceTransferTask extends GarbevanTask<DeviceManagerListener> {

	public DeviceTransferTask(HTTPService http, DeviceManagerListener listener) {
		super(http, "/device/transfer", listener, true);
	}
	
	@Override
	protected void onPostGarbevanExecute(JSONObject json, String jsonStr) {
    	mListener.onTransferSuccess();
	}


}
