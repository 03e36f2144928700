/*
 * Calls /item/consume through the DedupTask base and passes the listener's onSuccess the
 * ItemOwnership objects built from the response's "ownerships" array, in the order they appear.
 */
package com.garbevan.api.tasks;

import com.garbevan.ItemOwnership;
import com.garbevan.api.manager.ItemConsumeItemsListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemConSumeItemsTask extends DedupTask<ItemConsumeItemsListener> {

    public ItemConSumeItemsTask(HTTPService httpService, ItemConsumeItemsListener listener) {
        super(httpService, "/item/consume", listener, false);
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String data) {
        ((ItemConsumeItemsListener) mListener).onSuccess(getOwnerships(json));
    }

    private List<ItemOwnership> getOwnerships(JSONObject json) {
        List<ItemOwnership> ownerships = new ArrayList<ItemOwnership>();
        
        // The response must include "ownerships": optJSONArray gives null for a missing key, and
        // the loop reads its length. Zero elements produce an empty list.
        JSONArray array = json.optJSONArray("ownerships");
        for(int i=0; i < array.length(); i++) {
            JSONObject jsonOwnership = array.optJSONObject(i);
            // A non-object element reaches the ItemOwnership constructor as null, because
            // optJSONObject returns null for it rather than throwing.
            ItemOwnership ownership = new ItemOwnership(jsonOwnership);
            ownerships.add(ownership);
        }
        
        return ownerships;
    }    
}
