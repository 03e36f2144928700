/*
 * Holds one lobby's data, built either empty and filled through setters or copied from a
 * LobbyModel, and written back to JSON by toJSONObject. isAvailableVersion checks a client version
 * string against the lobby's optional minimum and maximum versions. Order number, position and
 * version reader are set only through their setters; the model constructor leaves them at 0 or
 * null, and toJSONObject does not write them.
 */
package com.garbevan;

import com.garbevan.api.networklmpl.http.models.LobbyModel;
import com.garbevan.util.MiscUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Lobby implements JSONSerializable {

	/**
	 * A lobby built with the no-argument constructor reports -1 from getId until setId is called.
	 */
	private int id = -1;
	private String name;
	private int membershipsCount;
	private String iconUrl;
	private int orderNumber;
	private String minVersion;
	private String maxVersion;
	private int position;
	private String versionReader;

	public Lobby() {
	}

	public Lobby(LobbyModel model) {
		this.id = model.id;
		this.name = model.name;
		this.membershipsCount = model.memberships_count;
		this.iconUrl = model.icon_url;
		this.minVersion = model.min_version;
		this.maxVersion = model.max_version;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setMembershipsCount(int membershipsCount) {
		this.membershipsCount = membershipsCount;
	}

	public void setOrderNumber(int orderNumber) {
		this.orderNumber = orderNumber;
	}

	public void setMinVersion(String minVersion) {
		this.minVersion = minVersion;
	}

	public void setMaxVersion(String maxVersion) {
		this.maxVersion = maxVersion;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setVersionReader(String versionReader) {
		this.versionReader = versionReader;
	}

	public int getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public String getIconUrl() {
		return this.iconUrl;
	}

	public int getMembershipsCount() {
		return this.membershipsCount;
	}

	public int getOrderNumber() {
		return this.orderNumber;
	}

	public String getMinVersion() {
		return this.minVersion;
	}

	public String getMaxVersion() {
		return this.maxVersion;
	}

	public int getPosition() {
		return this.position;
	}

	public String getVersionReader() {
		return this.versionReader;
	}

	/**
	 * Returns false for a null version even when no bounds are set, and true for any non-null
	 * version when both bounds are null, without converting anything. Otherwise the target and
	 * each present bound go through MiscUtil.convertStringVersionToInteger. A missing bound falls
	 * back to -1 below or Integer.MAX_VALUE above, so with only maxVersion set, any version whose
	 * converted value lies between -1 and that maximum passes.
	 */
	public boolean isAvailableVersion(String version) {
		if (version == null) {
			return false;
		}

		if (this.minVersion == null && this.maxVersion == null) {
			return true;
		}

		int targetVersion = MiscUtil.convertStringVersionToInteger(version);
		int min = -1;
		int max = Integer.MAX_VALUE;

		if (this.minVersion != null) {
			min = MiscUtil.convertStringVersionToInteger(this.minVersion);
		}

		if (this.maxVersion != null) {
			max = MiscUtil.convertStringVersionToInteger(this.maxVersion);
		}

		// Both ends are inclusive, so a version that converts to the same value as the minimum or
		// the maximum is accepted.
		return min <= targetVersion
				&& targetVersion <= max ? true : false;
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject hash = new JSONObject();

		try {
			// org.json drops a key when put receives a null value, so null fields are absent from
			// the output. A JSONException is only printed, and the partly filled object is still
			// returned.
			hash.put("icon_url", this.iconUrl);
			hash.put("id", this.id);
			hash.put("max_version", this.maxVersion);
			hash.put("memberships_count", this.membershipsCount);
			hash.put("min_version", this.minVersion);
			hash.put("name", this.name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return hash;
	}


}
