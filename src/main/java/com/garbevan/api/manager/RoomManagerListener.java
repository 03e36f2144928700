package com.garbevan.api.manager;

import com.garbevan.Membership;
import com.garbevan.api.networklmpl.udp.InternetMatchManager;

import java.util.List;

/**
 * Callbacks for the requests in RoomManager; failures arrive through the methods inherited from
 * ManagerListener.
 */
public interface RoomManagerListener extends ManagerListener {

	/**
	 * This method is called when you get available rooms from Garbevan server.
	 * 
	 * @param rooms Available rooms
	 */
	void onRoomFindSuccess(List<InternetMatchManager.InternetRoom> rooms);

	/**
	 * This method is called when it successed to create a room.
	 *  
	 * @param room Informations of created room
	 */
	void onRoomCreateSuccess(InternetMatchManager.InternetRoom room);
	
	/**
	 * This method is called when you get the information of a room.
	 * 
	 * @param room Informations of the room.
	 */
	void onRoomShowSuccess(InternetMatchManager.InternetRoom room);

	/**
	 * This method is called when it successed to remove the user from the room.
	 */
	void onRoomRemoveSuccess();
	
	/**
	 * This method is called when it successed to delete the room.
	 */
	void onRoomDeleteSuccess();
	
	/**
	 * This method is called when it successed to lock the room.
	 */
	void onRoomLockSuccess();
	
	/**
	 * This method is called when it successed to unlock the room.
	 */
	void onRoomUnlockSuccess();
	
	/**
	 * This method is called when it successed to get the members of the room.
	 * 
	 * @param memberships Members informations.
	 */
	void onRoomGetMembersSuccess(List<Membership> memberships);

	/**
	 * This method is called when it successed to join the room.
	 * 
	 * @param memberships Members informations.
	 */
	void onRoomJoinSuccess(List<Membership> memberships);
	
	/**
	 * This method is called when it successed to leave the room.
	 * 
	 * @param memberships Members informations.
	 */
	void onRoomLeaveSuccess(List<Membership> memberships);

}
