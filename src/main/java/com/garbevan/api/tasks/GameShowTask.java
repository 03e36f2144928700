/*
 * Fetches /game/show, builds a Game from the response's "game" object and passes it to
 * onGameShowSuccess.
 */
package com.garbevan.api.tasks;

import com.garbevan.Game;
import com.garbevan.api.manager.GameManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONException;
import org.json.JSONObject;

public class GameShowTask extends GarbevanTask<GameManagerListener> {

    public GameShowTask(HTTPService httpService, GameManagerListener listener) {
        super(httpService, "/game/show", listener, false);
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String data) throws JSONException {
        // getJSONObject throws a JSONException when "game" is missing or is not an object. The
        // exception leaves this method before the listener is called.
        Game game = new Game(json.getJSONObject("game"));
        mListener.onGameShowSuccess(game);
    }

}
