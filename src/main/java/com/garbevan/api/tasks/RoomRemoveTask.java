/*
 * Posts a room removal and, on an OK reply, calls onRoomRemoveSuccess without reading the reply
 * body.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.RoomManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

public class RoomRemoveTask extends GarbevanTask<RoomManagerListener>{

	public RoomRemoveTask(HTTPService httpService, RoomManagerListener listener) {
		super(httpService, "/room/remove", listener, true); // post
	}

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String originalJsonString) {
        mListener.onRoomRemoveSuccess();
    }

}
