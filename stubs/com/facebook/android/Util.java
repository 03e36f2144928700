/* Stand-in for the old Facebook SDK's Util: only parseJson, which turns a Graph answer into JSON. */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

    /** Parses a Graph answer; an answer holding "error" is thrown as a FacebookError with its message. */
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        // A bare "true" or "false" answer throws JSONException here. The SDK turns "true" into
        // {"value": true} and "false" into a FacebookError.
        JSONObject json = new JSONObject(response);
        if (json.has("error")) {
            throw new FacebookError(json.getJSONObject("error").optString("message"));
        }
        return json;
    }
}
