/*
 * Posts a status update to "/1/statuses/update.json" on the Twitter API base via an
 * OAuthHttpService with consumer and user token credentials. It extends JsonTask rather than
 * GarbevanTask and sends both outcomes straight to its own TwitterManagerListener.
 */
package com.garbevan.api.tasks;

import com.garbevan.InternalSettings;
import com.garbevan.api.manager.TwitterManagerListener;
import com.garbevan.api.networklmpl.http.OAuthHttpService;

import org.json.JSONObject;

public class TwitterSayTask extends JsonTask {

    /**
     * JsonTask's constructor takes no listener, so this task keeps its own.
     */
    private final TwitterManagerListener mListener;

    private static final String TWITTER_STATUS_UPDATE_PATH = "/1/statuses/update.json";

    public TwitterSayTask(TwitterManagerListener listener,
                          String consumerKey,
                          String consumerSecret,
                          String token,
                          String tokenSecret) {
        super(new OAuthHttpService(consumerKey, consumerSecret, token, tokenSecret),
              InternalSettings.mTwitterApiBase + TWITTER_STATUS_UPDATE_PATH,
              true);
        mListener = listener;
    }

    @Override
    protected void onPostExecute(Exception e) {
        // The exception is forwarded unchanged; a null listener would throw here and in the
        // success path.
        mListener.onException(e);
    }

    @Override
    protected void onPostExecute(JSONObject json, String string) {
        // The reply JSON and string are not read.
        mListener.onTwitterSaySuccess();
    }

}
