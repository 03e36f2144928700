/*
 * Builds an event payload from JSON, filling the optional fields and the nested membership and
 * match models only when their keys hold non-null values.
 */
package com.garbevan.api.networklmpl.http.models;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDataModel {
	
	/**
	 * Stays -1 when max_rtt is absent or null.
	 */
	public int max_rtt = -1;
	public MembershipModel membership = null;
	public boolean maxed_out = false;
	public MatchModel match = null;
	
	public EventDataModel(JSONObject json) throws JSONException {
		if(!json.isNull("max_rtt") && json.has("max_rtt"))
			max_rtt = json.optInt("max_rtt");
		if(!json.isNull("maxed_out") && json.has("maxed_out")){
			boolean bmaxed = json.optBoolean("maxed_out");
			if(bmaxed){
				maxed_out = true;
			} else {
				maxed_out = false;
			}
		}
		
		// getJSONObject throws JSONException if membership or match holds anything but an object,
		// which aborts the whole construction.
		if(!json.isNull("membership") && json.has("membership"))
			membership = new MembershipModel(json.getJSONObject("membership"));
		if(!json.isNull("match") && json.has("match"))
			match = new MatchModel(json.getJSONObject("match"));
	}
}
