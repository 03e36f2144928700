/*
 * Posts a product registration and passes the returned ownerships to the listener as a map keyed
 * by item ID.
 */
package com.garbevan.api.tasks;

import com.garbevan.ItemOwnership;
import com.garbevan.api.manager.RegisterProductListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterProductTask extends GarbevanTask<RegisterProductListener> {

	public RegisterProductTask(HTTPService httpService, RegisterProductListener listener) {
		super(httpService, "/purchase/madadekitenaiyo", listener, true);
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String originalJsonString) {
        mListener.onSuccess(getOwnerships(json));
    }
    
    /**
     * Builds the map from the "ownerships" array; if two entries share an item ID, the later entry
     * replaces the earlier one.
     */
    private HashMap<String, ItemOwnership> getOwnerships(JSONObject json) {
    	HashMap<String, ItemOwnership> ownerships = new HashMap<String, ItemOwnership>();
    	JSONArray jsonArray = json.optJSONArray("ownerships");
    	for (int i=0; i<jsonArray.length(); i++) {
    		ItemOwnership ownership = new ItemOwnership(jsonArray.optJSONObject(i));
    		ownerships.put(ownership.getItemId(), ownership);
    	}
		return ownerships;
    }
    
}
