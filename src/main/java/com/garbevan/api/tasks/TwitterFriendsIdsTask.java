/*
 * Fetches "/1/friends/ids.json" from the Twitter API base through an OAuthHttpService signed with
 * both consumer and user token credentials, and parses the whole body as a JSONArray.
 */
package com.garbevan.api.tasks;

import com.garbevan.InternalSettings;
import com.garbevan.api.networklmpl.http.OAuthHttpService;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class TwitterFriendsIdsTask extends AbstractHttpTask<Void, JSONArray> {

    private static final String TWITTER_FRIENDS_IDS_PATH   = "/1/friends/ids.json";

    public TwitterFriendsIdsTask(String consumerKey,
                                 String consumerSecret,
                                 String token,
                                 String tokenSecret) {
        super(new OAuthHttpService(consumerKey, consumerSecret, token, tokenSecret), 
              InternalSettings.mTwitterApiBase + TWITTER_FRIENDS_IDS_PATH,
              false);
    }

    @Override
    protected JSONArray doInBackground(String e) throws JSONException {
        // Throws JSONException when the body is not a JSON array, e.g. when the reply is a JSON
        // object.
        return new JSONArray(e);
    }

}
