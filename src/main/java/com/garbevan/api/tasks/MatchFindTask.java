/*
 * Calls /match/find and signals onMatchFindSuccess as soon as a response arrives, without reading
 * the response body.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.MatchManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

public class MatchFindTask extends GarbevanTask<MatchManagerListener> {

    public MatchFindTask(HTTPService httpService, MatchManagerListener listener) {
        super(httpService, "/match/find", listener, true);
    }

    @Override
    public void onPostGarbevanExecute(JSONObject json, String data) {
        mListener.onMatchFindSuccess();
    }
}
