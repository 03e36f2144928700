/*
 * Sends "/social/tokens" and builds a TokensModel from the whole reply plus the key given at
 * construction, then hands it to onTokensSuccess.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.SocialServiceManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.TokensModel;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialTokensTask extends GarbevanTask<SocialServiceManagerListener> {

    /**
     * Caller's key, held until the reply arrives and then passed with the reply JSON into
     * TokensModel.
     */
    private final String mKey;

    public SocialTokensTask(HTTPService httpService, SocialServiceManagerListener listener, String key) {
        super(httpService, "/social/tokens", listener, true);
        mKey = key;
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String message) throws JSONException {
        TokensModel tokens = new TokensModel(json, mKey);
        mListener.onTokensSuccess(tokens);
    }
}
