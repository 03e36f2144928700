/*
 * Base for tasks whose HTTP response is JSON. doInBackground parses the response text into a
 * JSONObject paired with the raw string, and onPostHttpExecute unpacks that pair into the
 * subclass's onPostExecute(json, data). The static lastHttpRequestTime is set when the class loads
 * and reset whenever any subclass is constructed.
 */
package com.garbevan.api.tasks;

import android.util.Pair;

import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonTask extends AbstractHttpTask<Void, Pair<JSONObject, String>> {
                
	/**
	 * Shared across all instances and subclasses, so it holds the most recent construction time,
	 * not the time of the last completed request.
	 */
	public static long lastHttpRequestTime = System.currentTimeMillis();
	
	public JsonTask(HTTPService service, String url, boolean post) {
		super(service, url, post);
		lastHttpRequestTime = System.currentTimeMillis();
	}

    protected abstract void onPostExecute(JSONObject json, String data);
    
    /**
     * Text that is not a JSON object makes the JSONObject constructor throw a JSONException out of
     * this method. The maintenance branch returns a built {"status":"maintenance"} object with an
     * empty string instead of parsing.
     */
    protected Pair<JSONObject, String> doInBackground(String data) throws JSONException {
        if(is503(data)) {
            JSONObject json = new JSONObject();
            json.put("status", "maintenance");
            return new Pair<JSONObject, String>(json, "");
        } else {
        	return new Pair<JSONObject, String>(new JSONObject(data), data);
        }
    }
    
    @Override
    protected void onPostHttpExecute(Pair<JSONObject, String> result) {
        onPostExecute(result.first, result.second);
    }
    
    // Maintenance detection is not implemented; always reports false.
    private boolean is503(String data) {
        boolean result = false;
        
        return result;
    }
}
