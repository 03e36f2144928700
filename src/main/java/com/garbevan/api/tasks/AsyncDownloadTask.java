/*
 * Performs a download for an AsyncDownload holder: the background step sends a GET or POST to the
 * holder's URL and returns the response text. The main-thread step reports that text to the
 * holder's listener on success, or any recorded HttpFailureException on failure. The request
 * method is chosen by the size of the first parameter list.
 */
package com.garbevan.api.tasks;

import android.os.AsyncTask;

import com.garbevan.GarbevanController;
import com.garbevan.api.networklmpl.http.AsyncDownload;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.HttpFailureException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * AsynTask for download the network resources
 *
 */
public class AsyncDownloadTask extends AsyncTask<List<BasicNameValuePair>, Integer, String> {

	private AsyncDownload mAsyncDownload;
	/**
	 * Written on the background thread and read in onPostExecute; it stays null when no request
	 * failed with HttpFailureException.
	 */
	private HttpFailureException mHttpFailureException;
	
	public AsyncDownloadTask (AsyncDownload asyncDownload) {
		this.mAsyncDownload = asyncDownload;
	}
    @Override
    protected void onProgressUpdate(Integer... progress){
    	
    }
	
	@Override
    protected String doInBackground(List<BasicNameValuePair>... params) {

        String url = mAsyncDownload.geturl();
        
		if (params != null){
			
			HTTPService httpService = GarbevanController.getInstance().getHttpService();
            // Only params[0] is used. A list of exactly one pair is sent as GET; any other size,
            // including empty, is sent as POST. For example, one token pair gives GET, and two
            // pairs give POST.
            if (params[0].size()== 1) {

            	try{            	
            		return httpService.getRequestWithUrl(url, params[0]);
            	} catch (HttpFailureException httpFailureException) {
            		httpFailureException.printStackTrace();
            		mHttpFailureException = httpFailureException;
            		return null;
            	}
            } else {
        		// The pairs are copied into a fresh list, so the POST never sees later changes to
        		// the caller's list.
        		List<BasicNameValuePair> tokenmessage = new ArrayList<BasicNameValuePair>();	

        		Iterator<?> iter = params[0].iterator();
            	while (iter.hasNext()) {
            		BasicNameValuePair aNameValue = (BasicNameValuePair) iter.next();
    				tokenmessage.add(new BasicNameValuePair(aNameValue.getName(), aNameValue.getValue()));	
            	}
            	
            	try{	
            		return httpService.postRequestWithUrl(url, tokenmessage,null);
            	} catch (HttpFailureException httpFailureException){
            		httpFailureException.printStackTrace();
            		mHttpFailureException = httpFailureException;
            		return null;
            	}
            	
            }
        }
        // With null params no request is made, so onPostExecute calls onFailure with a null
        // exception.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
    	
		AsyncDownload.downloadFromURLInterface tmpURLListener = mAsyncDownload.getURLListener();

    	// Any null result goes to onFailure, whatever caused it.
    	if (result != null){
    		tmpURLListener.onSuccess(result);
    	} else {
    		tmpURLListener.onFailure(mHttpFailureException);
    	}

    }

}
