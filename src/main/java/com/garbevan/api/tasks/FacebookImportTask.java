/*
 * Posts to /facebook/import_graph. On success it calls onFacebookImportSuccess and reads nothing
 * from the response.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.FacebookManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

/**
 * Import Facebook friend
 * 
 * 
 * POST /facebook/import_graph
 * 
 */
public class FacebookImportTask extends GarbevanTask<FacebookManagerListener> {

	public FacebookImportTask(HTTPService httpService, FacebookManagerListener listener) {
		super(httpService, "/facebook/import_graph", listener, true);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String response) {
		mListener.onFacebookImportSuccess();
	}
	
	
}
