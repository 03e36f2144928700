/*
 * Fetches the room list with a GET and passes only the unlocked rooms, each bound to the shared
 * match manager, to onRoomFindSuccess.
 */
package com.garbevan.api.tasks;

import com.garbevan.GarbevanController;
import com.garbevan.api.manager.RoomManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.RoomModel;
import com.garbevan.api.networklmpl.udp.InternetMatchManager.InternetRoom;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomFindTask extends GarbevanTask<RoomManagerListener> {

	public RoomFindTask(HTTPService httpService, RoomManagerListener listener) {
		super(httpService, "/room/find", listener, false);
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String originalJsonString) throws JSONException {
        // getJSONArray throws when "rooms" is missing, which sends the task down the onException
        // path instead.
        mListener.onRoomFindSuccess(getRooms(json.getJSONArray("rooms")));
    }
    
    private List<InternetRoom> getRooms(JSONArray array) throws JSONException {
    	List<InternetRoom> rooms = new ArrayList<InternetRoom>();
    	for ( int i = 0; i < array.length(); i++ ) {
    		InternetRoom room = new InternetRoom(GarbevanController.getInstance().getInternetMatchManager());
    		room.setRoomModel(new RoomModel(array.getJSONObject(i)));
    		// Example: of three rooms where one is locked, two are returned. The lock check runs
    		// only after the room model has been set.
    		if ( room.isLocked() ) {
    			continue;
    		}
    		rooms.add(room);
    	}
    	return rooms;
    }

}
