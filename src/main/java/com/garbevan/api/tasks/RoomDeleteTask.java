/*
 * Posts a room deletion and, on an OK reply, calls onRoomDeleteSuccess without reading the reply
 * body.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.RoomManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

public class RoomDeleteTask extends GarbevanTask<RoomManagerListener>{

	public RoomDeleteTask(HTTPService httpService, RoomManagerListener listener) {
		super(httpService, "/room/delete", listener, true); // post
	}

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String originalJsonString) {
        mListener.onRoomDeleteSuccess();
    }

}
