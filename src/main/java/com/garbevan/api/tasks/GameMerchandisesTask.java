/*
 * Calls the /game/merchandises endpoint and passes the raw response text to the listener's
 * onGameMerchandisesSuccess without parsing it.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.GameManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

public class GameMerchandisesTask extends GarbevanTask<GameManagerListener> {

    public GameMerchandisesTask(HTTPService httpService, GameManagerListener listener) {
        super(httpService, "/game/merchandises", listener, false);
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String data) {
        // The string argument is handed over unparsed, so the listener has to read the merchandise
        // data itself.
        mListener.onGameMerchandisesSuccess(data);
    }

}
