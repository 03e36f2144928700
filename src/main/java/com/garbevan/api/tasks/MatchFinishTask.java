/*
 * Calls /match/finish through the DedupTask base, wraps the response's "match" object in a
 * MatchModel and then a Match, and passes it to onMatchFinishSuccess.
 */
package com.garbevan.api.tasks;

import com.garbevan.Match;
import com.garbevan.api.manager.MatchManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.MatchModel;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchFinishTask extends DedupTask<MatchManagerListener> {

    public MatchFinishTask(HTTPService httpService, MatchManagerListener listener) {
        super(httpService, "/match/finish", listener);
    }

    @Override
    public void onPostGarbevanExecute(JSONObject json, String data) throws JSONException {
        // A missing or non-object "match" throws JSONException, and the listener is not called.
        mListener.onMatchFinishSuccess(new Match(new MatchModel(json.getJSONObject("match"))));
    }    
}
