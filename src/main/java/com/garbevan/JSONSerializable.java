package com.garbevan;

import org.json.JSONObject;

/**
 * Implemented by data classes that can be written out as a JSON object (for the web UI and the
 * local caches).
 */
public interface JSONSerializable {
	/**
	 * The implementations here catch JSONException and return the object as filled so far.
	 */
	public JSONObject toJSONObject();
}
