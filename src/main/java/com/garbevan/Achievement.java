/*
 * Holds one achievement record that is built from a JSON object, copied, edited through setters
 * and written back to JSON. updateFieldsFromJSONObject keeps the current value of any field whose
 * key is missing, so the same method both fills a new object and merges a partial update into an
 * existing one. The number and its display string live in two fields: setValue(String) stores
 * both, while setValue(int) and a JSON value clear the string so getValueString rebuilds it. The
 * static comparator sorts achievements by position.
 */
package com.garbevan;

import com.garbevan.api.util.JSONUtil;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class Achievement implements JSONSerializable {
	/**
	 * Sorts by ascending position using the difference of the two positions; for example,
	 * positions 3 and 7 give -4, so the achievement at 3 comes first.
	 */
	public static Comparator<Achievement> comparator = new Comparator<Achievement>() {
		@Override
		public int compare(Achievement lhs, Achievement rhs) {
			return (lhs.position - rhs.position);
		}
	};
	private int  achievementId;
	private String  title;
	private String  description;
	private int 	value;
	private String 	valueStr;
	private String  iconUrl;
	/**
	 * An achievement counts as secret until a JSON update or setSecret says otherwise.
	 */
	private boolean isSecret = true;
	private String minVersion;
	private String maxVersion;
	private int position;

	public Achievement() {
	}

	/**
	 * Copies every field one by one, including the cached value string, so the copy prints the
	 * same value text as the source.
	 */
	public Achievement(Achievement achievement) {
		this.achievementId = achievement.achievementId;
		this.title = achievement.title;
		this.description = achievement.description;
		this.value = achievement.value;
		this.valueStr = achievement.valueStr;
		this.iconUrl = achievement.iconUrl;
		this.isSecret = achievement.isSecret;
		this.minVersion = achievement.minVersion;
		this.maxVersion = achievement.maxVersion;
		this.position = achievement.position;
	}

	/**
	 * Any key missing from the JSON leaves that field at its default: 0, null, or true for
	 * isSecret.
	 */
	public Achievement(JSONObject value) {
		updateFieldsFromJSONObject(value);
	}

	public void setAchievementId(int achievementId) {
		this.achievementId = achievementId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setValue(int value) {
		this.value = value;
		// Clears the cached text so getValueString rebuilds it from the new number.
		this.valueStr = null;
	}

	/**
	 * Keeps the text exactly as given for display. For example, "12" sets value to 12, while "abc"
	 * keeps valueStr as "abc", prints the stack trace and sets value to 0; null takes the same
	 * path and leaves valueStr null.
	 */
	public void setValue(String value) {
		this.valueStr = value;
		try {
			this.value = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			this.value = 0;
		}
	}
	
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	
	public void setSecret(boolean isSecret) {
		this.isSecret = isSecret;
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

	public int getAchievementId() {
		return achievementId;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Built lazily from value and cached until the next setValue(int) or JSON update carrying a value.
	 */
	public String getValueString() {
		if (valueStr == null) {
			valueStr = String.valueOf(value);
		}
		return valueStr;
	}
	
	public int getValue() {
		return value;
	}
	
	public String getIconUrl() {
		return iconUrl;
	}
	
	public boolean isSecret() {
		return isSecret;
	}

	public String getMinVersion() {
		return minVersion;
	}

	public String getMaxVersion() {
		return maxVersion;
	}

	public int getPosition() {
		return position;
	}

	@Override
	public String toString() {
		// Prints the numeric value, not the cached string, so text set through setValue(String)
		// does not appear here.
		return String.format("id=%d title=%s description=%s; value=%s", achievementId, title, description, value);
	}


	public void updateFieldsFromJSONObject(JSONObject json) {
		// Each read falls back to the current field, so a missing key leaves that field unchanged.
		// minVersion, maxVersion and position are never read from JSON.
		this.achievementId = json.optInt("id",	achievementId);
		this.title 		   = JSONUtil.optString(json, "name", 		title);
		this.description   = JSONUtil.optString(json, "description", description);
		// Replaces value and, when the JSON carries one, clears valueStr so it is rebuilt from the
		// new number.
		this.value 		   = json.optInt("value", value);
		if (json.has("value")) {
			this.valueStr = null;
		}
		this.iconUrl 	   = JSONUtil.optString(json, "icon_url", 	iconUrl);
		this.isSecret	   = json.optBoolean("is_secret", isSecret);
	}
	
	@Override
	public JSONObject toJSONObject() {
		// Writes min_version and max_version, which updateFieldsFromJSONObject does not read back,
		// and leaves out position and the value string. Fields that are null are dropped from the
		// result, because org.json removes a key when it is put with null.
		JSONObject hash = new JSONObject();
		try {
			hash.put("id"		  , achievementId);
			hash.put("name"		  , title		 );
			hash.put("description", description);
			hash.put("value"  	  , value);
			hash.put("icon_url"	  , iconUrl	 	 );
			hash.put("is_secret"  , isSecret);

			hash.put("min_version"  , minVersion);
			hash.put("max_version"  , maxVersion);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return hash;
	}
}
