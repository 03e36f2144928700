/*
 * Starts a background download for one URL and reports through a listener with success, failure
 * and progress callbacks. Each downloadFromURL call stores the URL and listener in fields, then
 * hands this object to a new AsyncDownloadTask; a later call overwrites both fields.
 */
package com.garbevan.api.networklmpl.http;

import com.garbevan.api.tasks.AsyncDownloadTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class AsyncDownload {
	
	private final String TAG = AsyncDownload.class.getSimpleName();
	private final String CALLBACKBLOCKONSUCCESS = "onSuccess";
	private final String CALLBACKBLOCKONFAILURE = "onFailure";
	private final String CALLBACKBLOCKONUPDATE = "onUpdate";

	private String url = "";
	private String downloadedData = "";
	/**
	 * Set by each downloadFromURL call before its task starts.
	 */
	private downloadFromURLInterface url_listener;
	
	public interface downloadFromURLInterface {
		public void onSuccess(String data);
		public void onFailure(HttpFailureException httpFailureException);
		public void onUpdate(long bytesRead, long contentLength);
	}

	public void downloadFromURL(String urlString, downloadFromURLInterface listener) {
		url = urlString;
		url_listener = listener;
		downloadedData = "";
		AsyncDownloadTask asyncDownloadTask = new AsyncDownloadTask(this);
		// An empty list is passed, so this overload sends no name-value pairs.
		asyncDownloadTask.execute(new ArrayList<BasicNameValuePair>());
	}
	
	/**
	 * Unlike the overload above, this one leaves downloadedData as it was.
	 */
	public void downloadFromURL(String urlString, List<BasicNameValuePair> paramsPair, downloadFromURLInterface listener) {
		url = urlString;
		url_listener = listener;
		AsyncDownloadTask asyncDownloadTask = new AsyncDownloadTask(this);
		asyncDownloadTask.execute(paramsPair);
	}
	
	public void cancel() {
		// Cancellation is not implemented.
	}
	
	public String geturl() {
		return url;
	}
	
	public downloadFromURLInterface getURLListener() {
		return url_listener;
	}

}
