/*
 * Room listener that discards every room result, from created, found, shown and removed rooms to
 * join, leave and member lists and lock changes. It only forwards onComplete to a delegate when
 * one exists.
 */
package com.garbevan.api.manager;

import com.garbevan.Membership;
import com.garbevan.api.networklmpl.udp.InternetMatchManager;

import java.util.List;

public class NullRoomManagerListener extends NullManagerListener implements RoomManagerListener {

	public NullRoomManagerListener() {
		super(false);
	}
	/**
	 * true hands failures and exceptions to the Garbevan listener; successes then go nowhere.
	 */
	public NullRoomManagerListener(boolean delegateToGarbevanListener) {
		super(delegateToGarbevanListener);
	}
	public NullRoomManagerListener(ManagerListener delegate) {
		// Suits a caller that must learn that a room operation finished but not what it returned.
		super(delegate);
	}

	@Override
	public void onRoomCreateSuccess(InternetMatchManager.InternetRoom createdRoom) {
		delegateOnComplete();
	}

	@Override
	public void onRoomFindSuccess(List<InternetMatchManager.InternetRoom> rooms) {
		delegateOnComplete();
	}

	@Override
	public void onRoomJoinSuccess(List<Membership> memberships) {
		delegateOnComplete();
	}

	@Override
	public void onRoomLeaveSuccess(List<Membership> memberships) {
		delegateOnComplete();
	}

	@Override
	public void onRoomLockSuccess() {
		delegateOnComplete();
	}

	@Override
	public void onRoomGetMembersSuccess(List<Membership> memberships) {
		delegateOnComplete();
	}

	@Override
	public void onRoomRemoveSuccess() {
		delegateOnComplete();
	}

	@Override
	public void onRoomShowSuccess(InternetMatchManager.InternetRoom internetRoom) {
		delegateOnComplete();
	}

	@Override
	public void onRoomUnlockSuccess() {
		delegateOnComplete();
	}

	@Override
	public void onRoomDeleteSuccess() {
		delegateOnComplete();
	}

}
