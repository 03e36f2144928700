package com.garbevan.api.networklmpl.http;

import android.os.AsyncTask;

import com.garbevan.api.tasks.HttpUploadTask;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Holds the target URL and listener for one upload, which HttpUploadTask runs in the background.
 */
public class HTTPUpload{
    private UploadFileToURLListener listener;
    private String url;

    public HTTPUpload() {
        url = "";
    }

    /**
     * Returns a new uploader for inURL and leaves this instance unchanged.
     */
    public HTTPUpload uploaderWithURL(String inURL) {
        HTTPUpload sut = new HTTPUpload();
        if (sut != null) sut.url = inURL;
        return sut;
    }

    /**
     * Starts the upload asynchronously and returns at once; the result arrives through listener.
     * The task waits for a download task that it starts itself, so it runs on the thread pool
     * rather than on AsyncTask's serial executor, which would hold that download behind it.
     */
    public HTTPUpload uploadFileToURL(String url, List<BasicNameValuePair> params, UploadFileToURLListener listener){
        HTTPUpload uploader = uploaderWithURL(url);
        uploader.listener = listener;
        new HttpUploadTask(uploader).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        return uploader;
    }

    public void uploadInBackgroundWithParameter(List<BasicNameValuePair> params){
    }

    public void performBlockOnCallbackThread(List<BasicNameValuePair> params){
    }

    public String getUrl(){
        return url;
    }

    public UploadFileToURLListener getFileListener(){
        return listener;

    }

    public interface UploadFileToURLListener {
        public void onSuccess(String res);
        public void onFailure(HttpFailureException e);

    }

}
