/*
 * Posts a room lock and, on an OK reply, calls onRoomLockSuccess without reading the reply body.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.RoomManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

public class RoomLockTask extends GarbevanTask<RoomManagerListener>{

	public RoomLockTask(HTTPService httpService, RoomManagerListener listener) {
		super(httpService, "/room/lock", listener, true); // post
	}

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String originalJsonString) {
        mListener.onRoomLockSuccess();
    }

}
