/*
 * Posts a room unlock and, on an OK reply, calls onRoomUnlockSuccess without reading the reply
 * body.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.RoomManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

public class RoomUnlockTask extends GarbevanTask<RoomManagerListener>{

	public RoomUnlockTask(HTTPService httpService, RoomManagerListener listener) {
		super(httpService, "/room/unlock", listener, true); // post
	}

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String originalJsonString) {
        mListener.onRoomUnlockSuccess();
    }

}
