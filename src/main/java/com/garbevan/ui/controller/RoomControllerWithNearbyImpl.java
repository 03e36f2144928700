/*
 * Handles nearby (local) matches for the web dashboard: finding, creating, joining, leaving and
 * describing rooms through the NearbyManager and NearbyMatchFindRoomManager, and passing their
 * callbacks back to the page. Requests from the page arrive in the protected *ForNearby methods,
 * which answer through the inherited request, either at once or later from a manager callback.
 * Discovery runs from findForNearby until createForNearby or joinNearby stops it. Found room names
 * are stored in mLocalRooms and sent to the JavaScript function named by onRoomUpdateMethod. Room,
 * member and match events reach the page as javascript: URLs loaded into the request's dashboard.
 */
package com.garbevan.ui.controller;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;

import com.garbevan.Global;
import com.garbevan.GarbevanController;
import com.garbevan.Peer;
import com.garbevan.Room;
import com.garbevan.api.manager.GameManager;
import com.garbevan.api.networklmpl.bluetooth.BluetoothController;
import com.garbevan.api.networklmpl.nearby.NearbyManager;
import com.garbevan.api.networklmpl.nearby.NearbyMatchFindRoomManager;
import com.garbevan.api.networklmpl.nearby.NearbyMatchFindRoomManagerListener;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.NativeRequestListener;
import com.garbevan.ui.NearbyMatchJoinedRoomActivityListener;
import com.garbevan.ui.parts.DashboardView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomControllerWithNearbyImpl extends RoomControllerImpl implements NearbyMatchJoinedRoomActivityListener,
																				NearbyMatchFindRoomManagerListener 
{

	Handler find_timeout_handler = new Handler();
	private BluetoothAdapter btAdapter = BluetoothController.getBluetoothAdapter();

	// Static factory method
	public static RoomController.RoomControllerFactory getFactory() {
		// Each create() call builds a new controller, so no instance is shared between factory
		// users.
		return new RoomController.RoomControllerFactory() {
			@Override
			public RoomControllerWithNearbyImpl create() {
				return new RoomControllerWithNearbyImpl();
			}
		};
	}


	//========================================================================
	// on update room for local match
	//========================================================================
	@Override
	protected void onRoomUpdateForLocalMatch(String onRoomUpdate) 
	{
		PNLog.d(LogFilter.ROOM, "Start" );

		// The dashboard comes from the current request, so member updates go to whichever page
		// made the last request.
		DashboardView dashboard = request.dashboard;
		JSONObject json = new JSONObject();
		JSONArray  members = new JSONArray();

		NearbyManager manager = GarbevanController.getInstance().getNearbyManager();

		// The member list is the NearbyManager's peers, in the order the manager returns them, not
		// the room object's members.
		for( Peer peer : manager.getPeers()) {
			members.put(peer.getUser().getUsername());
			PNLog.d(LogFilter.ROOM, "onRoomUpdateForLocalMatch: " + peer.getUser().getUsername());
		}

		try {
			json.put("status", "ok");
			json.put("members", members);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dashboard.loadUrl("javascript:" + onRoomUpdate +"(" + json.toString().replace("%", "\\u0025") + ")");
	}

	//========================================================================
	// find for nearby
	//========================================================================
	@Override
	protected void findForNearby(int limit, int lobbyId)
	{
		try {
			NearbyManager manager = GarbevanController.getInstance().getNearbyManager();
			manager.initialize();
			// Earlier results are cleared before a new search, so a later onUpdateFindRooms fills
			// mLocalRooms with fresh names only.
			mLocalRooms = null;

			// Discovery is started before the lobby is set and before the callback below. If the
			// find manager or main activity is null, nothing starts and the request is still
			// answered as ok.
			startFindNearbyRooms();
			manager.setNearbyLobby(GameManager.getLobbyFromId(lobbyId));
			request.setAsOk();
		} catch (Exception e) {
			e.printStackTrace();
			request.setAsError(e.getMessage());
		}
		request.performCallback();
	}

	//========================================================================
	// create for nearby
	//========================================================================
	@Override
	protected void createForNearby(String name, final int maxMemberNum, String custom, boolean isAnonymous)
	{
		// These flags are set before the null check below, so they are true even when the request
		// ends in an error.
		mIsOwner = true;
		mIsJoined = true;

		GarbevanController garbevan = GarbevanController.getInstance();
		if (garbevan != null && garbevan.getNearbyManager() != null ){

			NearbyManager bt_manager = garbevan.getNearbyManager();

			// The manager is initialized before the room is set and self is added, so the new room
			// is not cleared by the reset. The minimum member count comes from the controller
			// config.
			bt_manager.initialize();
			bt_manager.setNearbyRoom(new NearbyManager.NearbyRoom(bt_manager).setRoomId("").setRoomName(name).setMaxMemberNum(maxMemberNum).setMinMemberNum(garbevan.getConfig().mMinNumberOfMatch));
			bt_manager.addSelf(garbevan.getCurrentUser());
			// Listeners are registered before createRoom so that join, member and match events for
			// the new room reach this controller.
			setNearbyManagerListeners(garbevan);

			// Any running discovery is stopped before hosting starts.
			if(garbevan.getNearbyMatchFindRoomManager() != null){ 
				garbevan.getNearbyMatchFindRoomManager().stopFindRoom();
			}

			startCreateNearbyRoom();
			request.setAsOkWithObject(name, "room_name");
		} else {
			PNLog.e( "garbevan is null" );
			request.setAsError("Garbevan is Null");
		}
		request.performCallback();
	}

	//========================================================================
	// show for nearby
	//========================================================================
	@Override
	protected void showForNearby(String id)
	{
		PNLog.d(LogFilter.ROOM, "Start" );

		JSONObject json = new JSONObject();
		
		try { 
			Room room = GarbevanController.getInstance().getCurrentRoom();
			// The room's JSON representation is parsed again from its string form into a
			// JSONObject for the response. If that throws a JSONException, the response is an
			// empty object.
			JSONObject room_obj = new JSONObject(room.JsonRepresentation().toString());
			json.put("room", room_obj);
		}catch( JSONException e) {
			e.printStackTrace();
		}

		request.response = json.toString();
		request.performCallback();
	}

	//========================================================================
	// current room for nearby
	//========================================================================
	@Override
	protected void current_roomForNearby(Room room) 
	{
		PNLog.d(LogFilter.ROOM, "Start" );

		JSONObject json = new JSONObject();
		JSONObject current_room = new JSONObject();
		JSONObject membership = new JSONObject();

		try { 
			current_room.put("id", room.getRoomId());
			current_room.put("name", room.getRoomName());
			current_room.put("maxVersion", room.getMaxVersion());
			current_room.put("minVersion", room.getMinVersion());
			current_room.put("max_members", room.getMaxMemberNum());
			// memberships is always sent as an empty object here.
			current_room.put("memberships", membership);

			json.put("current_room", current_room);
			json.put("status", "ok");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.response = json.toString();
		request.performCallback();
	}

	//========================================================================
	// members for nearby
	//========================================================================
	@Override
	protected void membersForNearby(Room currentRoom)
	{
		JSONArray  members = new JSONArray();
		JSONObject json = new JSONObject();

		try { 
			// Members come from the NearbyManager's peers; the currentRoom argument is not read.
			for( Peer peer_member : GarbevanController.getInstance().getNearbyManager().getPeers() ) {
					members.put(peer_member.getUser().getUsername());
			}
			json.put("members", members);
			json.put("status", "ok");

		} catch( JSONException e) {
			e.printStackTrace();
		}

		request.response = json.toString();
		request.performCallback();
	}

	@Override
	protected void joinNearby(final String rdata)
	{
		// rdata is a room name taken from the discovery results. It serves as the room id, the
		// room name and the key for getDevice.
		PNLog.d(LogFilter.ROOM, "Start. roomId : " + rdata);

		GarbevanController garbevan = GarbevanController.getInstance();
		if( garbevan != null && garbevan.getNearbyManager() != null) {
			NearbyManager manager = garbevan.getNearbyManager();
			NearbyMatchFindRoomManager findRoomManager = garbevan.getNearbyMatchFindRoomManager();

			// The buttons stay locked until onJoinSuccess, or onJoinFailed while the controller
			// instance exists, releases the same lock name.
			Global.setButtonsLock(true, "joinNearbyRoom" );

			setNearbyManagerListeners(garbevan);
			manager.setNearbyRoom( new NearbyManager.NearbyRoom(manager).setRoomId(rdata).setRoomName(rdata) );
			// Discovery is stopped before joining, and getDevice is still called on the same
			// manager afterwards to find the device for this name. No callback is sent here;
			// onJoinSuccess or onJoinFailed completes the request.
			findRoomManager.stopFindRoom();
			garbevan.getNearbyManager().joinRoom(findRoomManager.getDevice(rdata));

		} else {
			PNLog.w("garbevan is null.");
		}
	}

	//===========================================================================
	// Leave for nearby
	//===========================================================================
	@Override 
	protected void leaveNearby() 
	{
		PNLog.d(LogFilter.ROOM, "Start" );

		GarbevanController garbevan = GarbevanController.getInstance();	
		if(garbevan != null && garbevan.getNearbyManager() != null){
			NearbyManager manager = garbevan.getNearbyManager();
			manager.leaveRoom();
			// The nearby room is cleared after leaving, so the next create or join sets a new one.
			manager.setNearbyRoom( null );
			request.setAsOk();
			request.performCallback();
		} else {
			PNLog.w("garbevan is NULL.");
			request.setAsError("Garbevan is NULL.");
			request.performCallback();
		}

		PNLog.d(LogFilter.ROOM, "End");
	}

	//========================================================================
	// start creating local match
	//========================================================================
	private void startCreateNearbyRoom()
	{
		PNLog.d(LogFilter.ROOM, "Start" );
		GarbevanController garbevan = GarbevanController.getInstance();
		if (garbevan != null && garbevan.getNearbyManager() != null ){
			garbevan.getNearbyManager().createRoom();
		} else {
			PNLog.e( "Garbevan is null" );
		}
	}

	//========================================================================
	// start finding local match
	//========================================================================
	private void startFindNearbyRooms()
	{
		PNLog.d(LogFilter.ROOM, "Start" );

		GarbevanController garbevan = GarbevanController.getInstance();
		if( garbevan != null ) {
			NearbyMatchFindRoomManager manager = garbevan.getNearbyMatchFindRoomManager();
			if(manager != null && GarbevanController.getMainActivity() != null) {
				// The listener is set before discovery starts, so every result reaches
				// onUpdateFindRooms.
				manager.setNearbyMatchFindRoomManagerListener(this);
				manager.startFindRoom();
				// The request is kept so that onUpdateFindRooms can later answer through it with
				// performCallbackWithMethod. Cancelling it stops discovery.
				request.keepRequest();
				request.setListener(new NativeRequestListener(){
					public void onCancel(){
						if( GarbevanController.getInstance() != null ) {
							// The manager is looked up again at cancel time instead of reusing the
							// one captured above.
							NearbyMatchFindRoomManager manager = GarbevanController.getInstance().getNearbyMatchFindRoomManager();
							if(manager != null){
								manager.stopFindRoom();
							}
						}
					}
				});
			} else { 
				PNLog.e("manager or mainActivity is null");
			}
		} else {
			PNLog.e( "Garbevan is null" );
		}
	}

	@Override
	public void onJoinSuccess() {
		PNLog.i(LogFilter.ROOM, "onJoinSuccess" );
		GarbevanController garbevan = GarbevanController.getInstance();
		if( garbevan != null ) {
			// The room name reported to the page is the current room's name, which joinNearby set
			// to the discovered name.
			request.setAsOkWithObject( garbevan.getCurrentRoom().getRoomName(), "room_name");
			request.performCallback();
			Global.setButtonsLock(false, "joinNearbyRoom");
		} else {
			request.setAsError();
			request.performCallback();
		}
	}

	@Override
	public void onJoinFailed() 
	{
		PNLog.i(LogFilter.ROOM, "onJoinFailed" );
		GarbevanController garbevan = GarbevanController.getInstance();
		if( garbevan != null ) {
			request.setAsError("connection timeout");
			request.performCallback();
			Global.setButtonsLock(false, "joinNearbyRoom");
		}
	}

	@Override
	public void onHostLeave() 
	{
		PNLog.d(LogFilter.ROOM, "call javascript:onRoomDestroy()");

		DashboardView dashboard = request.dashboard;
		// onRoomDestroy is sent only when a dashboard exists and is shown; otherwise the event is
		// only logged.
		if(dashboard == null || !dashboard.isShown()){
			PNLog.w((dashboard == null) ? "Dashboard is null." : "Dashboard isn't shown.");
		} else {
			dashboard.loadUrl("javascript:onRoomDestroy()");
		}
	}

	@Override
	public void onPairingFailed(String bt_name) 
	{
		PNLog.i( LogFilter.ROOM, "onPairingFailed" );

	}

	@Override
	public void onEndFindRoom()
	{
		PNLog.i( LogFilter.ROOM, "onEndFindRoom" );
	}

	@Override
	public void onUpdateFindRooms( List<String> names )
	{
		PNLog.i( LogFilter.ROOM, "onUpdateFindRooms. : " + names.size() );
		for(String name : names )
		{
			PNLog.i(LogFilter.ROOM, "Room:" + name );
		}

		// Each call replaces the stored names. Each name becomes a NearbyRoom whose id and name
		// are both that name, so ["A","B"] yields {"rooms":[roomA,roomB]} with two entries.
		mLocalRooms = names;
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		for (String room_name : mLocalRooms) {
			try { 
				Room room = new NearbyManager.NearbyRoom(GarbevanController.getInstance().getNearbyManager());
				room.setRoomId(room_name);
				room.setRoomName(room_name);

				// A room whose JSON fails to parse is skipped, and the others are still sent.
				JSONObject bt_info = new JSONObject(room.JsonRepresentation().toString());	
				array.put(bt_info);
			} catch (JSONException e){ 
				e.printStackTrace();
			}
		}
		try {
			json.put("rooms", array);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		request.response = json.toString();
		// The result goes to the JavaScript function named by onRoomUpdateMethod on the kept
		// request, not to the request's normal callback.
		request.performCallbackWithMethod(onRoomUpdateMethod);
	}

	//========================================================================
	// set local match listeners
	//========================================================================
	private void setNearbyManagerListeners(GarbevanController garbevan)
	{
		if(garbevan != null && garbevan.getNearbyManager() != null ){
			NearbyManager manager = garbevan.getNearbyManager();

			// The session listener is registered under the class name string, so every instance of
			// this class uses the same key.
			manager.registerGameSessionListener( this.getClass().toString(), new RoomControllerGameSessionListener());
			manager.setNearbyMatchJoinedRoomActivityListener(this);
			manager.setRoomUpdateListener(this);
		}
	}

	@Override
	protected void onUpdateRoomMembersNearby() {
		PNLog.d(LogFilter.ROOM, "onUpdateRoomMembersNearby is called. " + onRoomUpdateMethod);
		// Member changes are pushed only when the page has named a room update function.
		if(onRoomUpdateMethod != null) {
			onRoomUpdateForLocalMatch(onRoomUpdateMethod);
		} else { 
			PNLog.w("onRoomUpdateMethod is null");
		}
	}

	@Override
	protected void onMatchStartedNearby() {
		PNLog.i(LogFilter.ROOM, "onMatchStartedNearby is called." );
		if( request.dashboard != null ) {
			request.dashboard.loadUrl("javascript:onMatchStart()");
		} else {
			PNLog.e("Request dashboard is null.");
		}
	}

	@Override
	protected void onMatchStartForLocalMatch() {
		PNLog.i(LogFilter.ROOM, "onMatchStartForLocalMatch is called." );
		if( request.dashboard != null ) {
			request.dashboard.loadUrl("javascript:onMatchStart()");
		} else {
			PNLog.e("Request dashboard is null.");
		}
	}

	@Override
	protected void onMatchStartFailedForLocalMatch(String onMatchStartFailed) {
		PNLog.w("onMatchStartFailedForLocalMatch is called. " + onMatchStartFailed);
		if( request.dashboard != null ) {
			request.dashboard.loadUrl("javascript:" + onMatchStartFailed + "()" );
			// The nearby room is cleared only when a dashboard exists and the failure function has
			// been called.
			GarbevanController.getInstance().getNearbyManager().setNearbyRoom(null);
		} else {
			PNLog.e("Reqeust dashboard is null.");
		}
	}
}
