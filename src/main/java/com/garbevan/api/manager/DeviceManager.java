/*
 * Sends a device transfer request: transfer runs a DeviceTransferTask on the shared HTTP service
 * with parameters from paramsTransferDevice, which carry the old session, the device ID and a
 * verifier.
 */
package com.garbevan.api.manager;

import com.garbevan.GarbevanController;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.tasks.DeviceTransferTask;
import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public final class DeviceManager {
    
    public final DeviceTransferTask transfer(String oldSession, String imei, DeviceManagerListener listener) {
        final HTTPService httpService = GarbevanController.getInstance().getHttpService();
        DeviceTransferTask deviceTransferTask = new DeviceTransferTask(httpService, listener);
        return (DeviceTransferTask) deviceTransferTask.execute(paramsTransferDevice(oldSession, imei)); 
    }
    
    public List<BasicNameValuePair> paramsTransferDevice(String session, String deviceID) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", session));
        params.add(new BasicNameValuePair("udid", deviceID));
        String gameSecret = "";
        if (GarbevanController.getInstance() != null) {
        	gameSecret = GarbevanController.getInstance().getConfig().getGameSecret();
        } else {
        	PNLog.w("GarbevanController doesn't have instance.");
        }
        // The verifier is the SHA of the game secret followed by the device ID; without a
        // controller the secret is empty, so only the device ID is hashed.
        String verifier = gameSecret;
        verifier += deviceID;
        params.add(new BasicNameValuePair("verifier", MiscUtil.getSHA(verifier)));
        return params;
    }

}
