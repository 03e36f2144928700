/*
 * Posts a room creation request and turns the returned "room" object into an InternetRoom bound to
 * the shared match manager. It marks this device as the room's owner and seeds the peer list with
 * the local peer, then hands the room to onRoomCreateSuccess. A JSONException from parsing the
 * room propagates out, and the base class reports it through onException.
 */
package com.garbevan.api.tasks;

import com.garbevan.GarbevanController;
import com.garbevan.api.manager.RoomManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.RoomModel;
import com.garbevan.api.networklmpl.udp.InternetMatchManager;
import com.garbevan.api.networklmpl.udp.InternetMatchManager.InternetPeer;
import com.garbevan.api.networklmpl.udp.InternetMatchManager.InternetRoom;
import com.garbevan.api.networklmpl.udp.UDPController;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomCreateTask extends GarbevanTask<RoomManagerListener>{

	public RoomCreateTask(HTTPService httpService, RoomManagerListener listener) {
		super(httpService, "/room/create", listener, true); // post
	}

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String originalJsonString) throws JSONException {
    	InternetMatchManager.InternetRoom room = getRoom(json.optJSONObject("room"));
    	setRoomOption(room);
    	mListener.onRoomCreateSuccess(room);
    }
    
    private InternetRoom getRoom(JSONObject roomJson) throws JSONException {
		RoomModel model = new RoomModel(roomJson);
    	InternetMatchManager.InternetRoom room = new InternetMatchManager.InternetRoom(GarbevanController.getInstance().getInternetMatchManager());
		room.setRoomModel(model);
		return room;
    }
    
    /**
     * The owner flag is set even when there is no self peer. When a self peer exists, the list is
     * cleared first so it holds only the creator.
     */
    private void setRoomOption(InternetRoom room) {
    	// CreatorのPeerをInternetRoomに追加する。
    	room.setOwner(true);
		InternetPeer peer = UDPController.getSelfPeer();
		if ( peer != null ) {
			room.clearPeers();
			room.addPeers(peer.getAddress(), peer.getUdpPort(), peer);
		}
    }
    
}
