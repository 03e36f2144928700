/*
 * Requests "/game/versions" for an UpdateCheckManagerListener; since the success hook is empty,
 * the listener can only be reached through the GarbevanTask base.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.UpdateCheckManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

/**
 * Task for "/game/versions". A successful reply is ignored.
 */
public class UpdateCheckTask extends GarbevanTask<UpdateCheckManagerListener> {

	public UpdateCheckTask(HTTPService httpService,
						   UpdateCheckManagerListener listener) {
		super(httpService, "/game/versions", listener, false);
	}

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String message) {
    }
}
