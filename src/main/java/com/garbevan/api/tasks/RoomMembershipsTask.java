/*
 * Fetches a room's memberships with a GET and converts each entry to a Membership. It sets each
 * member's public session ID before passing the list to onRoomGetMembersSuccess.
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

public class RoomMembershipsTask extends GarbevanTask<RoomManagerListener>{

	public RoomMembershipsTask(HTTPService httpService, RoomManagerListener listener) {
		super(httpService, "/room/memberships", listener, false);
	}

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String originalJsonString) throws JSONException {
		JSONArray array = json.getJSONArray("memberships");
        mListener.onRoomGetMembersSuccess(getMemberships(array));
    }

    private List<Membership> getMemberships(JSONArray array) throws JSONException {
    	List<Membership> memberships = new ArrayList<Membership>();
    	for ( int i = 0; i < array.length(); i++ ) {
			// get(i) refers to the entry just added, because each pass appends exactly one item
			// and keeps the list and array indexes equal.
			memberships.add(new Membership(new MembershipModel(array.getJSONObject(i))));
			// membership IDをユーザーのpublic session IDとして設定
			memberships.get(i).getUser().setPublicSessionId(memberships.get(i).getId());
    	}
    	return memberships;
    }
    
}
