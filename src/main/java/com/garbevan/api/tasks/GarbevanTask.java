/*
 * Runs one server API call and sends its JSON reply to subclass hooks and a listener. The request
 * URL is the endpoint base plus the API path. onPostExecute checks the reply status, passes OK
 * replies to onPostGarbevanExecute and other replies to onPostGarbevanError, and then calls the
 * listener's onComplete. If either hook throws, the exception goes to onPostExecute(Exception),
 * which logs it and reports it through onException, and onComplete is skipped. The session ID is
 * captured when the task is built, so an error reply can end that session but not a newer one.
 */
package com.garbevan.api.tasks;

import com.garbevan.InternalSettings;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.api.manager.ManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.util.JSONUtil;
import com.garbevan.devel.PNLog;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

public abstract class GarbevanTask<Listener extends ManagerListener> extends JsonTask {

    protected final Listener mListener;
    protected final String mApi;
    /**
     * Read once in the constructor and compared later with the live session ID, so a reply to a
     * request made under an earlier session cannot deactivate the current one.
     */
    private final String sessionID;
    
    public GarbevanTask(HTTPService httpService,  String api, Listener listener, boolean post) {
    	super(httpService, InternalSettings.mEndpointBase + api, post);
        mApi = api;
        mListener = listener;
        sessionID = GarbevanCore.getInstance().getSessionID();
    }
    
    /**
     * Returns null when the URL does not parse, and that null is passed on to GarbevanError.
     */
    private URI getURIOfAPI() {
    	URI uri = null;
    	String urlString = InternalSettings.mEndpointBase + mApi;
    	try {
			uri = new URI(urlString);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return uri;
    	
    }

    protected void onPostGarbevanError(JSONObject json, String originalJsonString) throws Exception {
        // The status argument is always 0 here; the failure details come from the JSON body.
        GarbevanError pnError = new GarbevanError(getURIOfAPI(), 0, json);
        if (mListener != null) {
            mListener.onFailure(pnError);
        }
        // 自動ログアウト処理
        // 動作中のセッションIDと取得時のセッションIDが同じ場合のみ処理
        if (pnError != null && pnError.code != null && pnError.code.equals("invalid_session")
                && (GarbevanCore.getInstance().getSessionID() != null && GarbevanCore.getInstance()
                        .getSessionID().equals(sessionID))) {
            // Runs after onFailure, so the listener sees the error before the session is dropped.
            GarbevanCore.getInstance().deactivateSession();
        }
    }

    protected abstract void onPostGarbevanExecute(JSONObject json, String originalJsonString) throws Exception;

    @Override
    protected void onPostExecute(JSONObject json, String originalJsonString) {
        try {
            if (JSONUtil.isStatusOK(json)) {
                onPostGarbevanExecute(json, originalJsonString);
            } else {
                onPostGarbevanError(json, originalJsonString);
            }
            // Reached after both the OK branch and the error branch; with a null listener nothing
            // is notified.
            if ( mListener != null) {
                mListener.onComplete();
            }
        } catch (Exception e) {
            onPostExecute(e);
        }
    }

    @Override
    protected void onPostExecute(Exception exception) {
        // The exception may be null, so the log line says so instead of calling toString on it.
        PNLog.w("Request " + mApi + " is Failed. " + (exception == null ? "Exception is null" : exception.toString()));
        if ( mListener != null ) {
            mListener.onException(exception);
        }
    }

}
