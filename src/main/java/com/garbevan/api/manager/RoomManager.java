/*
 * Wraps each room request in its own task. Every method takes the controller's HTTP service and
 * builds a list of name-value parameters that starts with the current session ID. It then
 * constructs the task with the caller's listener and returns what execute returns, cast to that
 * task type. The methods share no state, so they can be called in any order, and results reach the
 * listener through the task. Numeric options are left out when zero or negative, and text options
 * when null or set to "all".
 */
package com.garbevan.api.manager;

import com.garbevan.GarbevanController;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.tasks.RoomCreateTask;
import com.garbevan.api.tasks.RoomDeleteTask;
import com.garbevan.api.tasks.RoomFindTask;
import com.garbevan.api.tasks.RoomJoinTask;
import com.garbevan.api.tasks.RoomLeaveTask;
import com.garbevan.api.tasks.RoomLockTask;
import com.garbevan.api.tasks.RoomMembershipsTask;
import com.garbevan.api.tasks.RoomRemoveTask;
import com.garbevan.api.tasks.RoomShowTask;
import com.garbevan.api.tasks.RoomUnlockTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Has no fields, so one instance can serve every room request.
 */
public class RoomManager {
	
	public final RoomShowTask show(String roomId, RoomManagerListener listener) {
		HTTPService http = GarbevanController.getInstance().getHttpService();
		RoomShowTask task = new RoomShowTask(http, listener);
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		// The room ID is passed as given, with no check for null or empty.
		parameters.add(new BasicNameValuePair("room", roomId));
		return (RoomShowTask) task.execute(parameters);
	}
	
	/**
	 * Always sends session, is_public, max_members and name; lobby_id and grade_range are added
	 * only when they apply. Example: create(true, 4, "r", "all", 0, l) sends session,
	 * is_public=true, max_members=4 and name=r, and nothing else.
	 */
	public final RoomCreateTask create(boolean isPublic, int maxMembers, String name, String gradeRange, int lobbyId, RoomManagerListener listener) {
		HTTPService http = GarbevanController.getInstance().getHttpService();
		RoomCreateTask task = new RoomCreateTask(http, listener);
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		// The boolean goes out as the literal text true or false.
		parameters.add(new BasicNameValuePair("is_public", isPublic ? "true" : "false"));
		parameters.add(new BasicNameValuePair("max_members", String.valueOf(maxMembers)));
		parameters.add(new BasicNameValuePair("name", name));

		// add lobby id
		if (lobbyId > 0) {
			parameters.add(new BasicNameValuePair("lobby_id", String.valueOf(lobbyId)));
		}

		// grade range
		if (!gradeRange.equals("all")) {
			parameters.add(new BasicNameValuePair("grade_range", gradeRange));
		}
		return (RoomCreateTask) task.execute(parameters);
	}

	/**
	 * Requests the memberships of a room.
	 * 
	 * @param roomId
	 * @param listener
	 */
	public final RoomMembershipsTask memberships(String roomId, RoomManagerListener listener) {
		// Sends the same two parameters as show, join and leave: session and room.
		HTTPService http = GarbevanController.getInstance().getHttpService();
		RoomMembershipsTask task = new RoomMembershipsTask(http, listener);
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		parameters.add(new BasicNameValuePair("room", roomId));
		return (RoomMembershipsTask) task.execute(parameters);
	}
	
	public final RoomJoinTask join(String roomId, RoomManagerListener listener) {
		HTTPService http = GarbevanController.getInstance().getHttpService();
		RoomJoinTask task = new RoomJoinTask(http, listener);
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		parameters.add(new BasicNameValuePair("room", roomId));
		return (RoomJoinTask) task.execute(parameters);
	}
	
	public final RoomLeaveTask leave(String roomId, RoomManagerListener listener) {
		HTTPService http = GarbevanController.getInstance().getHttpService();
		RoomLeaveTask task = new RoomLeaveTask(http, listener);
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		parameters.add(new BasicNameValuePair("room", roomId));
		return (RoomLeaveTask) task.execute(parameters);
	}
	
	/**
	 * Every filter is optional, and parameters are added in the order session, grade_id, offset,
	 * limit, lobby_id, except. Example: find(null, 0, 20, 0, 3, l) sends session, limit=20 and
	 * lobby_id=3. An offset of 0 is left out, so a query from the start sends no offset at all.
	 */
	public final RoomFindTask find(String except, int offset, int limit, int gradeId, int lobbyId, RoomManagerListener listener) {
		HTTPService http = GarbevanController.getInstance().getHttpService();
		RoomFindTask task = new RoomFindTask(http, listener);
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));

		if (gradeId > 0) {
			parameters.add(new BasicNameValuePair("grade_id", String.valueOf(gradeId)));
		}
		
		if (offset > 0) {
			parameters.add(new BasicNameValuePair("offset", String.valueOf(offset)));
		}
		
		if (limit > 0) {
			parameters.add(new BasicNameValuePair("limit", String.valueOf(limit)));
		}

		if (lobbyId > 0) {
			parameters.add(new BasicNameValuePair("lobby_id", String.valueOf(lobbyId)));
		}
		
		// Unlike the numeric filters, except is sent whenever it is not null, so an empty string
		// still goes out.
		if (except != null) {
			parameters.add(new BasicNameValuePair("except", except));
		}
		
		return (RoomFindTask) task.execute(parameters);
	}
	
	/**
	 * Sends the target as the user parameter next to the room; the acting user is identified only
	 * by the session.
	 */
	public final RoomRemoveTask remove(String roomId, String targetUserId, RoomManagerListener listener) {
		HTTPService http = GarbevanController.getInstance().getHttpService();
		RoomRemoveTask task = new RoomRemoveTask(http, listener);
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		parameters.add(new BasicNameValuePair("room", roomId));
		parameters.add(new BasicNameValuePair("user", targetUserId));
		return (RoomRemoveTask) task.execute(parameters);
	}
	
	/**
	 * lock, unlock and delete differ only in their task type, and each sends session and room.
	 */
	public final RoomLockTask lock(String roomId, RoomManagerListener listener) {
		HTTPService http = GarbevanController.getInstance().getHttpService();
		RoomLockTask task = new RoomLockTask(http, listener);
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		parameters.add(new BasicNameValuePair("room", roomId));
		return (RoomLockTask) task.execute(parameters);
	}
	
	public final RoomUnlockTask unlock(String roomId, RoomManagerListener listener) {
		HTTPService http = GarbevanController.getInstance().getHttpService();
		RoomUnlockTask task = new RoomUnlockTask(http, listener);
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		parameters.add(new BasicNameValuePair("room", roomId));
		return (RoomUnlockTask) task.execute(parameters);
	}
	
	public final RoomDeleteTask delete(String roomId, RoomManagerListener listener) {
		HTTPService http = GarbevanController.getInstance().getHttpService();
		RoomDeleteTask task = new RoomDeleteTask(http, listener);
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		parameters.add(new BasicNameValuePair("room", roomId));
		return (RoomDeleteTask) task.execute(parameters);
	}
}
