/*
 * Asks for a user's profile image URL at InternalSettings.mTwitterBase + /users/show/<id>.json and
 * reports the URL, or null, to a SocialServiceConnectorListener. When a listener is set, both the
 * failure path and the success path call onGetTwitterIconUrl once.
 */
package com.garbevan.api.tasks;

import com.garbevan.InternalSettings;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.util.SocialServiceConnectorListener;

import org.json.JSONException;
import org.json.JSONObject;

public class GetIconFromTwitterIdTask extends JsonTask {
	
	private static final String TWITTER_USERS_SHOW_PATH = "/users/show/";
	private static final String IMAGE_KEY = "profile_image_url";
	private final SocialServiceConnectorListener mListener;
	
    public GetIconFromTwitterIdTask(HTTPService service, String twitterID, SocialServiceConnectorListener listener) {
		// Example: the id "42" gives the base URL followed by /users/show/42.json.
		super(service,
		  new StringBuilder(InternalSettings.mTwitterBase).append(TWITTER_USERS_SHOW_PATH)
		    .append(twitterID)
			.append(".json")
			.toString(), false);
        mListener = listener;
    }
    
    @Override
    protected void onPostExecute(Exception e) {
        super.onPostExecute(e);
        // On a failed request the listener gets null, the same value it gets when the image key is
        // missing.
        if(mListener != null) mListener.onGetTwitterIconUrl(null);
    }
    
    @Override
    protected void onPostExecute(JSONObject json, String data) {
    	String url = null;
    	try {
            // When profile_image_url is absent the exception is printed and url stays null.
            url = json.getString(IMAGE_KEY);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(mListener != null) mListener.onGetTwitterIconUrl(url);
    }
}
