/*
 * Fetches /item/ownerships and indexes the returned ItemOwnership objects by item id in a HashMap
 * for the listener's onSuccess. The map gives callers direct lookup instead of a list.
 */
package com.garbevan.api.tasks;

import com.garbevan.ItemOwnership;
import com.garbevan.api.manager.ItemOwnershipListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemOwnershipTask extends GarbevanTask<ItemOwnershipListener> {

    public ItemOwnershipTask(HTTPService httpService, ItemOwnershipListener listener) {
        super(httpService, "/item/ownerships", listener, false);
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String data) {
        ((ItemOwnershipListener) mListener).onSuccess(getOwnerships(json));
    }

    private HashMap<String, ItemOwnership> getOwnerships(JSONObject json) {
        HashMap<String, ItemOwnership> ownerships = new HashMap<String, ItemOwnership>();
        
        // The "ownerships" key must be present, because a missing key makes optJSONArray return
        // null before length is read.
        JSONArray array = json.optJSONArray("ownerships");
        for(int i=0; i < array.length(); i++) {
            JSONObject jsonOwnership = array.optJSONObject(i);
            ItemOwnership ownership = new ItemOwnership(jsonOwnership);
            // Entries are keyed by getItemId, so duplicates collapse. Example: two elements with
            // item id "sword" leave one entry, the one that appears later in the array.
            ownerships.put(ownership.getItemId(), ownership);
        }
        
        return ownerships;
    }    
}
