package com.garbevan.api.networklmpl.tcp.event;

import com.garbevan.api.networklmpl.udp.InternetMatchManager.InternetPeer;

/**
 * Listener definition for TCPEventParser
 *
 */
public interface TCPEventListener {

	/**
	 * Called when any user joined room
	 * Note: Data has passed by InternetPeer.
	 */
	public void onJoinedUser(InternetPeer peer);
	
	/**
	 * Called when any user leaved from room
	 * Note: Data has passed by InternetPeer.
	 */
	public void onLeaveUser(InternetPeer peer);
	
	/**
	 * Called when the list of joined users has been updated.
	 */
	public void onUpdateJoinedUsers();
	
	/**
	 * Called when the room is full and the match start should be requested.
	 */
	public void onMatchStartSuccess(String fullname);
	
	/**
	 * Called with "timeout" when no match_start event has arrived within the timeout started after
	 * a join event reported the room as full.
	 */
	public void onMatchStartFailed(String reason);
	
	/**
	 * Called when match has been finished.
	 */
	public void onMatchFinish(boolean gradeEnabled, int changePoint, int newGradePoint);
	
	/**
	 * Called when game session has been started.
	 * (After Match Started)
	 */
	public void onGameSessionStart();
	
	/**
	 * Called when server(backchannel) session has been deleted.
	 */
	public void onSessionDelete(String reason);
	
	/**
	 * Called when TCP Connection Error.
	 */
	public void onError(String reason);
	
	/**
	 * Called when TCP Connection Disconnected.
	 */
	public void onDisconnect(String reason);

}
