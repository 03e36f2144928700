/*
 * Runs an AsyncDownload of the HTTPDownload's URL on an AsyncTask background thread and sends the
 * outcome to the HTTPDownload's DownloaderWithURLListener. The download callbacks record the
 * result in a Bundle and call performBlockOnCallbackThread directly on whichever thread delivers
 * them. doInBackground returns null and onPostExecute is empty, so the listener is the only way
 * the result gets out.
 */
package com.garbevan.api.tasks;

import android.os.AsyncTask;
import android.os.Bundle;

import com.garbevan.api.networklmpl.http.AsyncDownload;
import com.garbevan.api.networklmpl.http.HTTPDownload;
import com.garbevan.api.networklmpl.http.HttpFailureException;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class HttpDownloadTask extends AsyncTask<List<BasicNameValuePair>, Integer, String> {
    private HTTPDownload mHTTPDownload;
    private HttpFailureException mHttpFailureException;
    /**
     * Holds "resultData" on success or "error" on failure. Only whether "resultData" is present
     * decides which listener method runs.
     */
    private Bundle resultDictionary;
    
    public HttpDownloadTask(HTTPDownload httpDownload) {
        this.mHTTPDownload = httpDownload;
        resultDictionary = new Bundle();
    }
    
    @Override
    // Params are parameters for http download
    protected String doInBackground(final List<BasicNameValuePair>... params) {
        AsyncDownload asyncDownload = new AsyncDownload();

        // Only the first parameter list is used; any further lists passed to execute are ignored.
        asyncDownload.downloadFromURL(mHTTPDownload.getUrl(), params[0],new AsyncDownload.downloadFromURLInterface() {

            @Override
            public void onUpdate(long downloadedContentLength, long contentLength) {
            }

            @Override
            public void onSuccess(String result) {
                resultDictionary.putString("resultData", result);
                performBlockOnCallbackThread(resultDictionary);
            }

            @Override
            public void onFailure(HttpFailureException e) {
                mHttpFailureException = e;
                resultDictionary.putString("error", "");
                performBlockOnCallbackThread(resultDictionary);
            }
            
        });
        return null;
    }
    protected void onPostExecute(String result) {
    }
    
    public void performBlockOnCallbackThread (Bundle resultDictionary) {
        HTTPDownload.DownloaderWithURLListener listener = mHTTPDownload.getListener();
        // An absent or null "resultData" sends the call to onFailure with the stored exception.
        // Any non-null string, even an empty one, counts as success.
        if (resultDictionary.getString("resultData") == null)
            listener.onFailure(mHttpFailureException);
        else
            listener.onSuccess(resultDictionary.getString("resultData"));
    }
}
