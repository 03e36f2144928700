/*
 * Wraps an event's topic and its required data payload, both parsed from JSON.
 */
package com.garbevan.api.networklmpl.http.models;

import org.json.JSONException;
import org.json.JSONObject;

public class EventModel {
	
	public EventDataModel data = null;
	public String topic = null;
	
	public EventModel(JSONObject json) throws JSONException {
		// Throws JSONException when data is missing, null or not an object, while a missing topic
		// becomes an empty string.
		data = new  EventDataModel(json.getJSONObject("data"));
		topic = json.optString("topic");
	}
	
	public String toString(){
		return  (new StringBuffer().append(String.format("EventDataModel:%s  Topick:%s", this.data.toString(),this.topic)))
				.toString();
    }

}
