/*
 * Turns JSON lines from the back channel into match events. onReceive checks the reply status,
 * walks the events array and splits each topic on slashes. It then dispatches room join, leave,
 * match_start and match_finish and session delete to handlers that update the current InternetRoom
 * or the current user and then call the TCPEventListener. A join that fills the room starts a
 * match-start timeout and, for the owner, a delayed match-start request; a later match_start
 * packet clears the shared flag, so the timeout reports nothing.
 */
package com.garbevan.api.networklmpl.tcp.event;

import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.garbevan.InternalSettings;
import com.garbevan.GarbevanController;
import com.garbevan.Peer;
import com.garbevan.User;
import com.garbevan.api.networklmpl.http.models.EventModel;
import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.api.networklmpl.tcp.TCPBackChannelListener;
import com.garbevan.api.networklmpl.tcp.TCPConnection;
import com.garbevan.api.networklmpl.udp.InternetMatchManager.InternetPeer;
import com.garbevan.api.networklmpl.udp.InternetMatchManager.InternetRoom;
import com.garbevan.api.networklmpl.udp.UDPController;
import com.garbevan.api.util.JSONUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TCPEventParser implements TCPBackChannelListener{
	
	// TCP Topic Types. 
	private static final String TOPIC_ROOM = "room";
	private static final String TOPIC_ROOM_JOIN = "join";
	private static final String TOPIC_ROOM_LEAVE = "leave";
	private static final String TOPIC_ROOM_REMOVE = "remove";
	private static final String TOPIC_ROOM_MATCH_START = "match_start";
	private static final String TOPIC_ROOM_MATCH_FINISH = "match_finish";
	private static final String TOPIC_ROOM_SAY = "say";
	private static final String TOPIC_SESSION = "session";
	private static final String TOPIC_SESSION_DELETE = "delete";
	
	/**
	 * onReceive skips any topic that splits into this many parts or fewer, since it reads parts 1
	 * to 3.
	 */
	private static final int SEPARATED_EVENTS_MIN_LENGTH = 3;
	/**
	 * Milliseconds the owner waits after the room fills before reporting match start.
	 */
	private static final int MATCH_START_DELAY = 1000;
	/**
	 * Milliseconds after the room fills before onMatchStartFailed is reported, unless a
	 * match_start packet arrives first.
	 */
	private static final int MATCH_START_TIMEOUT = 15 * 1000;
	
	private TCPEventListener mTCPEventListener;
	/**
	 * Set true when a timeout counter starts and false when match_start arrives; a pending timeout
	 * reports failure only if it is still true when it fires.
	 */
	private boolean mIsMatchStartTimeout = true;
	
	public TCPEventParser(TCPEventListener tcpEventListener) {
		this.mTCPEventListener = tcpEventListener;
	}

	
	///////////////////////////////////////////////////////////////////////////////////
	/**
	 * TCPConnection: Connection Listener
	 *
	 */
	@Override
	public void onConnect(TCPConnection connection) {
	}


	/**
	 * Calls the listener with no null check, unlike the event handlers, so these two callbacks
	 * need a non-null listener.
	 */
	@Override
	public void onDisconnect(String reason) {
		mTCPEventListener.onDisconnect(reason);
	}


	@Override
	public void onError(String reason) {
		mTCPEventListener.onError(reason);
	}

	///////////////////////////////////////////////////////////////////////////////////
	/**
	 * TCPConnection: Receive Listener
	 *
	 */
	@Override
	public void onReceive(String message, TCPConnection connection) {
		PNLog.i(LogFilter.TCP, "Receive TCP message = " + message);
		try {
			JSONObject userInfo = new JSONObject(message);
			// Only replies whose status JSONUtil reports as OK are parsed; others are ignored
			// without a log.
			if(JSONUtil.isStatusOK(userInfo)){
				// isNull is also true for a missing key, so this requires events to be present and
				// not JSON null.
				if(!userInfo.isNull("events") && userInfo.has("events")){
					JSONArray events = userInfo.getJSONArray("events");
					for(int i = 0; i < events.length(); i++){
						EventModel eventModel = new EventModel(events.getJSONObject(i));
						// E.g. "/room/7/join" splits into "", "room", "7", "join": length 4 passes
						// the check and gives name room, value 7 and type join.
						String[] topic = eventModel.topic.split("/");
						if(topic.length <=  SEPARATED_EVENTS_MIN_LENGTH){
							PNLog.e("Invalid topic. " + message);
							continue;
						}
						String topicName = topic[1];
						String topicValue = topic[2];
						String topicType = topic[3];
						
						PNLog.i(LogFilter.TCP, "Parser : controller:"+topicName+". value:"+topicValue+". action:"+topicType);
						
						if (topicName.equals(TOPIC_ROOM)){
							if (topicType.equals(TOPIC_ROOM_JOIN)){
								onReceivedRoomJoinPacket(message, userInfo, eventModel, topicValue);
							}else if (topicType.equals(TOPIC_ROOM_LEAVE)){
								onReceivedRoomLeavePacket(eventModel);
							}else if (topicType.equals(TOPIC_ROOM_MATCH_START)){
								onReceivedMatchStartPacket(message, userInfo, eventModel);
							}else if (topicType.equals(TOPIC_ROOM_MATCH_FINISH)){
								// Gets only the current event, wrapped in a one-element array.
								onReceivedMatchFinish(new JSONArray().put(events.getJSONObject(i)));
							}else if (topicType.equals(TOPIC_ROOM_REMOVE)){
								// Not handled.
							}else if (topicType.equals(TOPIC_ROOM_SAY)){
								// Not handled.
							}
						}else if (topicName.equals(TOPIC_SESSION)){
							// The middle part of the topic is passed on as the deletion reason.
							if (topicType.equals(TOPIC_SESSION_DELETE) && mTCPEventListener != null){
								mTCPEventListener.onSessionDelete(topicValue);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			// A malformed line stops the rest of its events from being handled; only the stack
			// trace is printed.
			e.printStackTrace();
		}
	}
	
	private void onReceivedRoomJoinPacket(String message, JSONObject userInfo, EventModel eventModel, String topicValue){

		// Get current room
		InternetRoom currentRoom = GarbevanController.getInstance().getInternetMatchManager().currentRoom;

		// Get user session id
		String at = eventModel.data.membership.id;

		// Add peer
		InternetPeer peer;
		PNLog.i(LogFilter.PAIRING, "joined user session id = " + at);
		PNLog.i(LogFilter.PAIRING, "currentRoom.pairingTable = " + currentRoom.valuesPairingTable());
		// A membership id already in the pairing table means the peer was paired, so its existing
		// peer object is reused and only its user is refreshed from the event.
		if (currentRoom.containsKeyInPairingTable(at)){
			peer = currentRoom.getFromPairingTable(at).peer;
			User user = new User(eventModel.data.membership.user);
			peer.setUser(user);
		}else {
			Peer mine = UDPController.getSelfPeer();
			int joinedUserId = eventModel.data.membership.user.id;
			PNLog.d(LogFilter.PAIRING, "SelfPeer UserID:" + (mine != null ? String.valueOf(mine.getUser().getUserId()) : "null") + ". Joined UserID:" + joinedUserId);
			// If the joiner is this device's own user, the self peer is used; any other unpaired
			// joiner gets a new InternetPeer holding only the user.
			if (mine != null && mine.getUser().getUserId() == joinedUserId){
				peer = UDPController.getSelfPeer();
			}else {
				PNLog.e("Not Paired with " + eventModel.data.membership.user.username);
				peer = new InternetPeer();
				User user = new User(eventModel.data.membership.user);
				peer.setUser(user);
			}
		}
		
		InetAddress address = peer.getAddress();
		peer.setMembershipModel(eventModel.data.membership, address);
		peer.setIsOwer(false);
		
		// The peer is stored under its address and UDP port, then added to the membership list.
		currentRoom.addPeers(peer.getAddress(), peer.getUdpPort(), peer);
		currentRoom.addMembershipFromPeer(peer);

		// Mark every peer as connecting.
		for(Peer p : currentRoom.getPeers().values()){
			// Applies to every peer in the room, including ones that were already present.
			p.setIsConnecting(true);
		}

		// Check Room is full or not.
		if(eventModel.data.maxed_out){
			// Room is full.
			if (currentRoom.isOwner()){
				// Request match start only when I am owner
				matchStartRequestDelayed(topicValue, MATCH_START_DELAY);
			}
			// Every member starts the timeout, not only the owner, so a non-owner also gets
			// onMatchStartFailed if no match_start arrives within 15 s.
			startMatchStartTimeOutCounter(MATCH_START_TIMEOUT);	// Start MATCH_START timeout counter
		}

		if(mTCPEventListener!=null){
			mTCPEventListener.onJoinedUser(peer);
			mTCPEventListener.onUpdateJoinedUsers();
		}else{
			PNLog.w("Listener is NULL. So not calls onJoinedUser and onUpdateJoinedUser.");
		}

		// Debug builds show the joiner, then every peer with its session id, address, UDP port and
		// owner role.
		if(InternalSettings.IS_DEBUG_MODE){
			showMessageByToast("Has been received Join packet. \n"+"User is "+peer.getUser().getUsername());
			StringBuffer buf = new StringBuffer();
			buf.append("< Peers >\n");
			for (InternetPeer p : currentRoom.getPeers().values()){
				String s = String.format("%s %s\n %s:%s %s\n\n",p.getUser().getUsername(),p.getUser().publicSessionId,p.getAddress().toString(),String.valueOf(p.getUdpPort()),p.isOwner()?"Owner":"Common").toString();
				buf.append(s);
			}
			showMessageByToast(buf.toString());
		}
	}
	
	private void matchStartRequestDelayed(final String topicValue, long time){
		// Request MATCH_START
		new Handler().postDelayed(new Runnable(){
			public void run() {
				if(mTCPEventListener!=null){
					mTCPEventListener.onMatchStartSuccess(topicValue);
				}else{
					PNLog.w("TCPEventListener is NULL.");
				}	
			}
		}, time);
	}
	
	private void startMatchStartTimeOutCounter(long delayTime) {
		// Start time out counter for MATCH_START request
		mIsMatchStartTimeout = true;
		new Handler().postDelayed(new Runnable(){
			public void run() {
				if(mIsMatchStartTimeout && mTCPEventListener != null){
					mTCPEventListener.onMatchStartFailed("timeout");
				}else{
					PNLog.w("TCPEventListener is NULL.");
				}
			}
		}, delayTime);
	}
	
	private void onReceivedRoomLeavePacket(EventModel eventModel){
		InternetRoom currentRoom = GarbevanController.getInstance().getInternetMatchManager().currentRoom;
		// The leaving peer is looked up by its membership id in the pairing table.
		InternetPeer peer = currentRoom.getFromPairingTable(eventModel.data.membership.id).peer;
		if (peer == null){
			PNLog.i(LogFilter.TCP, "Notice:Peer is null.");
		}else {
			// Stop internet ping
			if (eventModel.data.membership.id != null){
				// The pairing entry is removed and the ping stopped before the membership is
				// deleted and listeners are told, so by the time they are called the peer is
				// already gone from the room.
				currentRoom.removeFromPairingTable(eventModel.data.membership.id);
				GarbevanController.getInstance().stopInternetMatchPing(peer); 
			}
			// Remove from user list
			currentRoom.deleteMembership(peer);
			if(mTCPEventListener!=null){
				mTCPEventListener.onLeaveUser(peer);
				mTCPEventListener.onUpdateJoinedUsers();
			}else{
				PNLog.w("TCPEventListener is NULL.");
			}

			if(InternalSettings.IS_DEBUG_MODE){
				showMessageByToast("Has been received Leave packet. \n"+"User is "+peer.getUser().getUsername());
			}
		}
	}
	
	private void onReceivedMatchStartPacket(String message, JSONObject userInfo, EventModel eventModel){
		
		// Cleared first so a pending match-start timeout does not report failure once the match
		// has begun.
		mIsMatchStartTimeout = false; // Cancel timeout counter
		
		InternetRoom currentRoom = GarbevanController.getInstance().getInternetMatchManager().currentRoom;
		// The room stays locked while peerVerifier is given the users listed in the match event.
		synchronized(currentRoom){
			{
				// Create user list
				List<User> users = new ArrayList<User>();
				for(UserModel userModel : eventModel.data.match.users){
					users.add(new User(userModel));
				}
				currentRoom.peerVerifier(users);
			}
		}
		PNLog.i(LogFilter.TCP,"\"Peers\":{" + currentRoom.getPeers() + "}");
		
		// Enumerate joined number.
		int joinedNumber = 0;
		// Numbers the members from 0 in the order getRoomMembers returns them, e.g. three members
		// get 0, 1 and 2.
		for (Peer peer : currentRoom.getRoomMembers()) {
			peer.setJoinedNumber(joinedNumber++);
		}
		
		if(mTCPEventListener!=null){
			mTCPEventListener.onGameSessionStart();
		}else{
			PNLog.w("TCPEventListener is NULL.");
		}

		if(InternalSettings.IS_DEBUG_MODE){
			showMessageByToast("Has been received Match_Start packet. \n");
		}
	}

	private void onReceivedMatchFinish(JSONArray events) {
		User user = GarbevanController.getInstance().getCurrentUser();
		try {
			JSONObject topicDetails = events.getJSONObject(0);
			JSONObject eventsData = topicDetails.optJSONObject("data");
			JSONObject matchData = eventsData.optJSONObject("match");
			JSONArray users = matchData.getJSONArray("users");
			JSONObject userDetails = null;
			
			// Get current user's details.
			for(int i = 0; i < users.length(); i++){
				userDetails = users.getJSONObject(i);
				String currentUsername = userDetails.optString("username", "");
				if(currentUsername.equals(user.getUsername())){
					JSONObject enrollmentDetails = userDetails.optJSONObject("enrollment");
					if(user.isGradeEnabled()){
						JSONObject gradeStatusDetails = enrollmentDetails.optJSONObject("grade_status");
						int nowGradePoint = user.getGradeTotal();
						int newGradePoint = gradeStatusDetails.optInt("grade_point", 0);
						// The change is the new total minus the stored one, e.g. stored 120 and
						// new 135 gives +15; a missing grade_point reads as 0.
						int changePoint = newGradePoint - nowGradePoint;
						user.setmGradeTotal(newGradePoint);
						// A graded match also takes one coin from the local user record.
						user.setCoins(user.getCoins() - 1);
						
						JSONObject gradeDetails = gradeStatusDetails.optJSONObject("grade");
						int newGradeId = gradeDetails.optInt("id");
						String newGradeName = gradeDetails.optString("name");
						user.setmGradeId(newGradeId);
						user.setmGradeName(newGradeName);
						PNLog.i(LogFilter.TCP, "mTCPEventListener = " + mTCPEventListener);
						if(mTCPEventListener!=null){
							mTCPEventListener.onMatchFinish(true, changePoint, newGradePoint);
						}else{
							PNLog.w("TCPEventListener is NULL.");
						}
					} else {
						// Users without grading get onMatchFinish with no points.
						if(mTCPEventListener!=null){
							mTCPEventListener.onMatchFinish(false, 0, 0);
						}else{
							PNLog.w("TCPEventListener is NULL.");
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	private void showMessageByToast(String message){
		// Shown on the main activity at the bottom left for the long duration, and also written to
		// the debug log.
		Toast toast = Toast.makeText(GarbevanController.getMainActivity(), message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM | Gravity.LEFT, 0, 0);
		toast.show();
		
		Log.d("showMessageByToast", message);
	}
}
