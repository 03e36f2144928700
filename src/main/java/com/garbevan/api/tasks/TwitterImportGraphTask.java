/*
 * Sends "/twitter/import_graph" and calls onTwitterImportGraphSuccess on the
 * TwitterManagerListener after success; the reply body is not read.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.TwitterManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

public class TwitterImportGraphTask extends GarbevanTask<TwitterManagerListener> {

    public TwitterImportGraphTask(HTTPService httpService, TwitterManagerListener listener) {
        super(httpService, "/twitter/import_graph", listener, true);
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String message) {
        mListener.onTwitterImportGraphSuccess();
    }

}
