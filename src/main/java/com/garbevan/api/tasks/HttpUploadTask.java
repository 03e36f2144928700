/*
 * Sends the HTTPUpload's URL and parameters through AsyncDownload on an AsyncTask background
 * thread and reports the outcome to the HTTPUpload's UploadFileToURLListener. doInBackground
 * blocks on a semaphore until one download callback records a tagged name/value pair and releases
 * it. It then delivers the result to the listener from the background thread itself. Progress
 * updates and the post-execute step are empty.
 */
package com.garbevan.api.tasks;

import android.os.AsyncTask;

import com.garbevan.api.networklmpl.http.AsyncDownload;
import com.garbevan.api.networklmpl.http.HTTPUpload;
import com.garbevan.api.networklmpl.http.HttpFailureException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.http.message.BasicNameValuePair;

public class HttpUploadTask extends AsyncTask<List<BasicNameValuePair>, Integer, String> {
    private HTTPUpload mHttpUpload;
    private HttpFailureException mHttpFailureException;
    /**
     * Collects tagged results: a "resultData" pair carrying the response, or an "error" pair with
     * an empty value.
     */
    private List<BasicNameValuePair> resultDictionary ;
    private Semaphore mSemaphore;

    public HttpUploadTask(HTTPUpload httpUpload) {
        this.mHttpUpload = httpUpload;
        resultDictionary = new ArrayList<BasicNameValuePair>();
    }
    
    @Override
    // Params are parameters for http download
    protected String doInBackground(List<BasicNameValuePair>... params) {
            // A new semaphore with zero permits is created for each run, so acquire waits until a
            // callback releases it. If downloadFromURL calls back synchronously, the permit is
            // already there and acquire returns at once.
            mSemaphore = new Semaphore(0);
            AsyncDownload mAsyncDownload = new AsyncDownload();
            mAsyncDownload.downloadFromURL(mHttpUpload.getUrl(), params[0],new AsyncDownload.downloadFromURLInterface(){
                @Override
                public void onUpdate(long downloadedContentLength, long contentLength) {
                }

                @Override
                public void onSuccess(String data) {
                    resultDictionary.add(new BasicNameValuePair("resultData", data));
                    mSemaphore.release();
                }

                @Override
                public void onFailure(HttpFailureException error) {
                    resultDictionary.add(new BasicNameValuePair("error", ""));
                    mHttpFailureException = error;
                    mSemaphore.release();
                }
            }); 
            try {
            	mSemaphore.acquire();
            } catch (InterruptedException e) {
            	e.printStackTrace();
            }
        performBlockOnCallbackThread(resultDictionary);
        return null;
    }

    protected void onProgressUpdate(Integer... progress) {
    }

    protected void onPostExecute(String result) {
    }

    public void performBlockOnCallbackThread (List<BasicNameValuePair> resultDictionary) {
        
        HTTPUpload.UploadFileToURLListener listener = mHttpUpload.getFileListener();
            // The first matching pair decides the outcome and ends the loop. Names are matched by
            // reference against the same literals used when the pairs were added.
            for(BasicNameValuePair nvp : resultDictionary) {
                if( nvp.getName() == "error") {
                    listener.onFailure(mHttpFailureException);
                    break;
                }  else if (nvp.getName() == "resultData") {
                    listener.onSuccess(nvp.getValue());
                    break;
                }
            }
    }
}
