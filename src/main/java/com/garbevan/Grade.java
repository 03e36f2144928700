package com.garbevan;

import com.garbevan.api.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A grade (rank title) with the points it needs; keys "id", "name", "point".
 */
public class Grade implements JSONSerializable {

	private int mId;
	private String mName;
	private int mPoint;

	public Grade() {
	}

	/**
	 * optInt also reads a numeric string, so the id User.toJSONObject writes as text ("" when
	 * unset, giving 0) comes back as a number.
	 */
	public Grade(JSONObject json) {
		// A missing or non-numeric id gives 0.
		this.mId = json.optInt("id", 0);
		this.mName = JSONUtil.optString(json, "name", null);
		this.mPoint = json.optInt("point", 0);
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public int getPoint() {
		return mPoint;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public void setPoint(int point) {
		this.mPoint = point;
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject hash = new JSONObject();
		try {
			// id and point are written as numbers, which the constructor's optInt reads back.
			hash.put("id", mId);
			hash.put("name", mName);
			hash.put("point", mPoint);
		} catch (JSONException e) {
			// On failure, the keys put so far are still returned.
			e.printStackTrace();
		}
		return hash;
	}
}
