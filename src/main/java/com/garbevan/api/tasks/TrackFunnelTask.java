/*
 * Reports a funnel step to "/report/track_funnel" and, on success, tells the UserManagerListener
 * which step it was.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.UserManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

public class TrackFunnelTask extends GarbevanTask<UserManagerListener> {

    /**
     * Step given at construction, echoed back in onUserTrackFunnelSuccess so the callback names
     * the reported step.
     */
    private final String mStep;

    public TrackFunnelTask(HTTPService httpService, String step, UserManagerListener listener) {
        super(httpService, "/report/track_funnel", listener, true);
        mStep = step;
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String message) {
        mListener.onUserTrackFunnelSuccess(mStep);
    }

}
