/*
 * Runs one HTTP request off the UI thread and delivers the outcome back. execute stores the
 * parameters and header, then starts the AsyncTask. doInBackground() passes them to the overload,
 * which fetches the response text through HTTPService (POST or GET, chosen by isPostRequest) and
 * hands it to the subclass's doInBackground(String) for parsing. Any exception becomes the task's
 * result rather than being thrown. onPostExecute then routes an exception to
 * onPostExecute(Exception) and any other non-null result to onPostHttpExecute.
 */
package com.garbevan.api.tasks;

import android.os.AsyncTask;

import com.garbevan.api.networklmpl.http.HTTPService;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.message.HeaderGroup;

/**
 * All HTTP task inherits from this class.
 * It provides sub-thread task.
 *
 */
public abstract class AbstractHttpTask<Progress,Result> extends AsyncTask<Void, Progress, Object>{

	protected final HTTPService httpService;
    protected final String mUrl;
    protected final boolean isPostRequest;

    private List<BasicNameValuePair> mParams;
    private HeaderGroup mHeader;

    public AbstractHttpTask(HTTPService httpService, String url, boolean method){
        this.httpService = httpService;
        this.mUrl = url;
        this.isPostRequest = method;
    }

    /**
     * Fields are set before super.execute() so the background thread sees them; the one-argument
     * overload passes a null header.
     */
    protected AsyncTask<Void, Progress, Object> execute(List<BasicNameValuePair> params, HeaderGroup header){
        this.mParams = params;
        this.mHeader = header;
        return super.execute();
    }

    public AsyncTask<Void, Progress, Object> execute(List<BasicNameValuePair> params){
        return execute(params,null);
    }

    final protected Object doInBackground(Void... unused) {
        return doInBackground(mParams,mHeader);
    }

    /**
     * Catching here covers both the HTTP call and the subclass parse, so either failure reaches
     * onPostExecute as an Exception object instead of crashing the worker thread.
     */
    protected Object doInBackground(List<BasicNameValuePair> params, HeaderGroup header){
        Object result;
        try{
            result = doInBackground(doInBackgroundString(params, header));
        }catch(Exception e){
            result = e;
        }
        return result;
    }

    protected String doInBackgroundString(List<BasicNameValuePair> params, HeaderGroup header) throws Exception{
        String ret;
        if(isPostRequest){
            ret = httpService.postRequestWithUrl(mUrl, params, header);
        }else{
            ret = httpService.getRequestWithUrl(mUrl, params, header);
        }
        return ret;
    }

    protected abstract Result doInBackground(String json) throws Exception;

    protected abstract void onPostHttpExecute(Result result);

    /**
     * Override if you need to handle exception
     * @param result
     */
    protected void onPostExecute(Exception result){
        result.printStackTrace();
    }

    /**
     * A null result, such as a subclass parse that returns null, is silently dropped; the cast
     * below is unchecked.
     */
    protected void onPostExecute(Object result){
        if(result instanceof Exception){
            onPostExecute((Exception)result);
        }else{
            Result someResult = (Result)result;
            if(someResult != null){
                onPostHttpExecute(someResult);
            }
        }
    }
}
