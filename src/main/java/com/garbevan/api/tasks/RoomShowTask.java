/*
 * Fetches one room with a GET and returns it as an InternetRoom with its model set. The room also
 * gets a Lobby that carries only the lobby ID taken from that model.
 */
package com.garbevan.api.tasks;

import com.garbevan.Lobby;
import com.garbevan.GarbevanController;
import com.garbevan.api.manager.RoomManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.RoomModel;
import com.garbevan.api.networklmpl.udp.InternetMatchManager;
import com.garbevan.api.networklmpl.udp.InternetMatchManager.InternetRoom;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomShowTask extends GarbevanTask<RoomManagerListener> {

	public RoomShowTask(HTTPService httpService, RoomManagerListener listener) {
		super(httpService, "/room/show", listener, false);
    }
    
    @Override
    protected void onPostGarbevanExecute(JSONObject json, String originalJsonString) throws JSONException {
        mListener.onRoomShowSuccess(getRoom(json));
    }
    
    private InternetRoom getRoom(JSONObject json) throws JSONException {
    	RoomModel roomModel = new RoomModel(json.optJSONObject("room"));
		InternetRoom room = new InternetMatchManager.InternetRoom(GarbevanController.getInstance().getInternetMatchManager());
		room.setRoomModel(roomModel);
		// The lobby is a new object holding only its ID; no other lobby fields are filled from
		// this reply.
		Lobby lobby = new Lobby();
		lobby.setId(roomModel.lobby_id);
		room.setLobby(lobby);
    	return room;
    }

}
