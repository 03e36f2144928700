/*
 * Holds one match copied from a MatchModel, turning each UserModel in it into a User, and writes
 * the match back to JSON with toJSONObject.
 */
package com.garbevan;

import com.garbevan.api.networklmpl.http.models.MatchModel;
import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.util.MiscUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Match implements JSONSerializable {

	private int id;
	private String roomId;
	/**
	 * No code here assigns startAt or endAt, so both stay null and org.json drops their keys when
	 * serializing.
	 */
	private String startAt;
	private String endAt;
	/**
	 * Built fresh in the constructor and returned as is by getUsers, so changes a caller makes to
	 * that list appear in later toJSONObject output.
	 */
	private List<User> users;

	public Match(MatchModel model) {
		this.id = model.id;
		this.roomId = model.room_id;
		this.users = new ArrayList<User>();
		// A null users list in the model makes this loop throw a NullPointerException.
		for (UserModel userModel : model.users) {
			this.users.add(new User(userModel));
		}
	}

	public int getId() {
		return this.id;
	}

	public String getRoomId() {
		return this.roomId;
	}

	public List<User> getUsers() {
		return this.users;
	}

	public String getStartAt() {
		return this.startAt;
	}

	public String getEndAt() {
		return this.endAt;
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject ret = new JSONObject();
		try {
			ret.put("id", this.id);
			ret.put("room_id", this.roomId);
			ret.put("users", MiscUtil.convertToJSONArray(this.users));
			ret.put("start_at", this.startAt);
			ret.put("end_at", this.endAt);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}


}
