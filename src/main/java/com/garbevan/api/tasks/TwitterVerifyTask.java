/*
 * Checks a user's Twitter credentials against "/1/account/verify_credentials.json" and unpacks
 * four fields for the subclass's abstract onPostExecute overload. If a field is missing or has the
 * wrong type, the JSONException goes to the exception overload instead, so for a parsed reply only
 * one of the two callbacks runs.
 */
package com.garbevan.api.tasks;

import com.garbevan.InternalSettings;
import com.garbevan.api.networklmpl.http.OAuthHttpService;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TwitterVerifyTask extends JsonTask {

    private static final String TWITTER_VERIFY_PATH = "/1/account/verify_credentials.json";

    public TwitterVerifyTask(String consumerKey,
                             String consumerSecret,
                             String token,
                             String tokenSecret) {
        super(new OAuthHttpService(consumerKey, consumerSecret, token, tokenSecret),
              InternalSettings.mTwitterApiBase + TWITTER_VERIFY_PATH,
              false);
    }

    @Override
    protected void onPostExecute(JSONObject json, String string) {
        int id = 0;
        String name = null;
        String screen_name = null;
        String profile_image_url = null;
        // Cleared when parsing fails, so the success callback is skipped after the error has been
        // reported.
        boolean displayed = true;
        try {
            // Fields are read in order; the first failure stops the rest and leaves later locals
            // null.
            id = json.getInt("id");
            name = json.getString("name");
            screen_name = json.getString("screen_name");
            profile_image_url = json.getString("profile_image_url");
        } catch (JSONException e1) {
            // Calls the exception overload inherited from JsonTask.
            onPostExecute(e1);
            displayed = false;
        }
        if (displayed) {
            onPostExecute(id, name, screen_name, profile_image_url, json);
        }
    }

    /**
     * Receives the parsed id, name, screen name and image URL, plus the full reply for any other
     * fields.
     */
    protected abstract void onPostExecute(int id, String name, String screen_name, String profile_image_url, JSONObject json);
}
