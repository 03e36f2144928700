/*
 * Wraps a caller's listener in a downloader for a background task. downloadJSONFromURLInBackground
 * builds an instance through the private factory with an adapter that forwards onSuccess and
 * onFailure unchanged. It then starts a new HttpDownloadTask with the given parameters and returns
 * the downloader at once, before any callback.
 */
package com.garbevan.api.networklmpl.http;

import com.garbevan.api.tasks.HttpDownloadTask;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class HTTPDownload {
	enum HTTPDownloadResponseType {
		HTTPDownloadResponseTypeJSON,
		HTTPDownloadResponseTypeUTF8String,
		HTTPDownloadResponseTypeWriteToFile,
	};
	
	private String url;
	private DownloaderWithURLListener listener;
	
	/**
	 * Private, so instances come only from the static download method, which sets both fields
	 * here.
	 */
	private static HTTPDownload downloaderWithURL(String url, DownloaderWithURLListener listener) {
		HTTPDownload instance = new HTTPDownload();
		instance.url = url;
		instance.listener = listener;
		return instance;
	}
	
	public interface DownloaderWithURLListener {
		public void onSuccess(String data);
		public void onFailure(HttpFailureException httpFailureException);
	}
	
	public interface DownloadJSONFromURLInBackgroundListener {
		public void onSuccess(String data);
		public void onFailure(HttpFailureException httpFailureException);
	}
	
	public static HTTPDownload downloadJSONFromURLInBackground(String urlString, List<BasicNameValuePair> params, DownloadJSONFromURLInBackgroundListener listener) {
		// Copied into a final local so the anonymous listener below can capture it.
		final DownloadJSONFromURLInBackgroundListener l = listener;
		HTTPDownload downloader = HTTPDownload.downloaderWithURL(urlString, new DownloaderWithURLListener() {
			public void onSuccess(String response) {
				l.onSuccess(response);
			}
			public void onFailure(HttpFailureException mHttpFailureException) {
				l.onFailure(mHttpFailureException);
			}
		});
		HttpDownloadTask task = new HttpDownloadTask(downloader);
        task.execute(params);
        return downloader;
	}
	
	public String getUrl() {
		return url;
	}
	
	public DownloaderWithURLListener getListener() {
		return listener;
	}
}
