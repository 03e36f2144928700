/*
 * Answers the item ownerships request in one of two ways. When a user or game filter is given, it
 * forwards to the server. Otherwise it builds the list locally from the item manager's ownership
 * records and hands the array back under the key "ownerships".
 */
package com.garbevan.ui.controller;

import com.garbevan.GarbevanController;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller class for managing Garbevan item view.
 *
 */
public class ItemController extends NativeController {

	/**
	 * FieldFieldName: ownerships
	 * Description: Return item ownership information.
	 * Parameters: 
	 *  user : String
	 *  game : String
	 * Returns:
	 *  Ownerships of items.
	 */

	public void ownerships() {
		Map<String, String> params = request.getParams();
		// Either filter key is enough to send the request to the server path, and the early return
		// skips the local build.
		if (params!=null && ((params.get("user")!=null) || (params.get("game")!=null))) {
			asyncRequest("/item/ownerships");
			return;
		}
		
		request.waitForServerResponse();
		JSONArray arr = new JSONArray();
		GarbevanController pnController = GarbevanController.getInstance();
		List<Map<String, String>> ownerships = pnController.getItemManager().itemOwnerships();
		try {
			for (Map<String, String> o: ownerships) {
				JSONObject obj = new JSONObject();
				obj.put("item_id", o.get("item_id"));
				// Quantity is held as text and sent as a number, so "3" becomes 3 in the JSON.
				obj.put("quantity", Long.parseLong(o.get("quantity")));
				arr.put(obj);
			}
			request.setAsOkWithObject(arr, "ownerships");
			request.performCallback();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
