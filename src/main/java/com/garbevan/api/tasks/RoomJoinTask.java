/*
 * Posts a join request. It converts the reply's "memberships" array into Membership objects, one
 * for each entry and in reply order, and passes them to onRoomJoinSuccess.
 */
package com.garbevan.api.tasks;

import com.garbevan.Membership;
import com.garbevan.api.manager.RoomManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.MembershipModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomJoinTask extends GarbevanTask<RoomManagerListener>{

	public RoomJoinTask(HTTPService httpService, RoomManagerListener listener) {
		super(httpService, "/room/join", listener, true); // post
	}

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String originalJsonString) throws JSONException {
        mListener.onRoomJoinSuccess(getMemberships(json.getJSONArray("memberships")));
    }

    /**
     * A missing array, or any entry that is not an object, throws JSONException and aborts the
     * whole list.
     */
    private List<Membership> getMemberships(JSONArray array) throws JSONException {
    	List<Membership> memberships = new ArrayList<Membership>();
    	for ( int i = 0; i < array.length(); i++ ) {
			memberships.add(new Membership(new MembershipModel(array.getJSONObject(i))));
    	}
    	return memberships;
    }
    
}
