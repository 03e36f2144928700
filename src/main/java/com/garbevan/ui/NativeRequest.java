package com.garbevan.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.garbevan.GarbevanError;
import com.garbevan.api.manager.ManagerListener;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.controller.NativeController;
import com.garbevan.ui.parts.DashboardView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a class where a request from HTML javascript is packaged to a bundle, pass it to a NativeController and carry out a running method of the target.
 */
public class NativeRequest {
    /**
     * Error code that marks a request as waiting rather than failed; run checks for it to decide
     * whether to log.
     */
    private static final String WAIT_FOR_SERVER_RESPONSE = "wait_for_server_response";

    private Uri url;
    public NativeRequestController requestController;
    public DashboardView dashboard;
    private NativeController controller;
    private String callbackMethodName;
    public String response;
    public String session;
    private GarbevanError error;
    public String selectorName;
    
    private boolean isCancelled = false;
    
    /**
     * Shared no-op listener, so cancel can call onCancel without a null check.
     */
    private static final NativeRequestListener nullListener = new NativeRequestListener(){
         @Override
        public void onCancel() {}
    };
    private NativeRequestListener mListener;
    
    public AsyncTask<?, ?, ?> pendingTask = null;
    
    /**
     * Set just before the JavaScript callback is sent; performCallback refuses to send a second
     * time once it is true.
     */
    boolean mIsPerformed = false;
    
    /**
     * Parameter list.
     * guid and session are excluded.
     */
    private Map<String, String> params;
    
    /**
     * isPending and isKeeping record two separate reasons for being in the pending list; the list
     * entry is added only once, whichever comes first.
     */
    private boolean isPending = false;
    private boolean isKeeping = false;
    
    private StartActivityForResultCallback callback;
    
    /**
     * Construct a NativeRequest object with URL, controller and dashboard object.
     * 
     * @param url URL
     * @param controller NativeRequestController
     * @param dashboard DashboardView
     */
    public NativeRequest(String url, NativeRequestController controller, DashboardView dashboard) {
        this.url = Uri.parse(url);
        this.requestController = controller;
        this.dashboard = dashboard;
        mListener = nullListener;
        parseUrl();
    }
    
    /**
     * Parse a URL which is generated from a javascript method to get a NativeController object as an instance which corresponds to Path Segment.
     */
    public void parseUrl() {
        List<String> pathComponents = url.getPathSegments();

        String controllerPath = pathComponents.get(0);
        // The second path segment names the selector
        if (pathComponents.size() > 1)
            selectorName = pathComponents.get(1);
        else
            selectorName = "index";
        
        // Any failure below only logs, leaving controller null; run then logs "No controller" and
        // sends no callback.
        try {
            Class<?> controllerClass = NativeController.classFromControllerPath(controllerPath);
            controller = (NativeController)controllerClass.newInstance();
        } catch (ClassNotFoundException e) {
            PNLog.e("Controller("+controllerPath+") not found. Does "+NativeController.nameFromControllerPath(controllerPath)+" exist in the build target?");
        } catch (IllegalAccessException e) {
            PNLog.e("Constructor of controller("+controllerPath+") can not access. Is constructor of "+NativeController.nameFromControllerPath(controllerPath)+" is public?");
        } catch (InstantiationException e) {
            PNLog.e("Non-Parametric Constructor of controller("+controllerPath+") not found. Does non-patametric constructor of "+NativeController.nameFromControllerPath(controllerPath)+" exist in the class?");
        } catch (ClassCastException e) {
            PNLog.e("Can not cast controller("+controllerPath+"). Is "+NativeController.nameFromControllerPath(controllerPath)+" super-class of NativeController?");
        }

        // guid names the JavaScript callback; when it is absent no callback is sent.
        callbackMethodName = url.getQueryParameter("guid");
        
        session = url.getQueryParameter("session");
        
    }
    
    /**
     * Get a parameter list in a URL.
     * 
     * @return Parameter list
     */
    public Map<String, String> getParams() {
        if (params == null) {
            params = new HashMap<String, String>();
            // getEncodedQuery returns null for a URL without a query, which makes this line throw. Values
            // are split at the first two "=" only, so "a=b=c" stores "b"; pairs without "=" are
            // skipped; a repeated key keeps its last value.
            String[] ss = url.getEncodedQuery().split("&");
            for (String s : ss) {
                String[] str = s.split("=");
                if (str.length>1 && !"guid".equals(Uri.decode(str[0])) && !"session".equals(Uri.decode(str[0]))) {
                    params.put(Uri.decode(str[0]), Uri.decode(str[1]));
                }
            }
        }
        return params;
    }
    
    public boolean isPerformed() {
        return mIsPerformed;
    }
    
    /**
     * Write a URL parameter as a JavaScript value: numbers as they are, anything else as a string literal.
     */
    private static String toScriptValue(String value) {
        // Plain integers and decimals such as "-12" or "3.5" pass through unquoted; anything else
        // becomes a quoted JSON string.
        if (value.matches("-?\\d+(\\.\\d+)?")) {
            return value;
        }
        // "%" is escaped as well because a javascript: URL is percent-decoded before it runs.
        return JSONObject.quote(value).replace("%", "\\u0025");
    }
    
    public void setPerformed(boolean boo) {
        mIsPerformed = boo;
    }
    
    /**
     * Configure the request to run in this NativeController and perform callback (if needed)
     */
    public void run() {
        if (controller != null) {
            controller.performRequest(this);
            // A null error means the controller finished synchronously. The wait error means the
            // callback comes later from a listener, so it is neither sent nor logged here.
            if (error == null) {
                performCallback();
            } else if (!error.code.equals(WAIT_FOR_SERVER_RESPONSE)) {
                // Pending
                // If callback is needed after a web server response, the request should be performed in Garbevan.
                PNLog.e(error.toString());
            }
        } else {
            PNLog.e("No controller");
        }
    }
    
    /**
     * Pass the response to the javascript callback method.
     */
    public void performCallback() {
        if (mIsPerformed) {
            PNLog.e("This request has already performed.");
            PNLog.e("response:"+response);
            return;
        }
        // A kept request stays in the list after a callback; a request that is only pending is
        // removed by its first callback.
        if (isPending && !isKeeping) {
            NativeConnection.pullRequest(this);
        }
        // A bare NG response with no error message sends no callback at all.
        if (response != null && response.equals("{\"status\":\"ng\"}")) {
            PNLog.w("response is ng only. So not called javascript method.");
            return;
        }
        if (isCancelled) {
            PNLog.i(LogFilter.NATIVE_REQUEST, "performCallback isCancelled = true");
            return;
        }
        
        // No callback 
        if (callbackMethodName == null) {
            PNLog.i(LogFilter.NATIVE_REQUEST, "No Callback method");
            return;
        }
        String jsString;
        // The response is escaped for a double-quoted JavaScript string, e.g. {"a":1} becomes
        // {\"a\":1}, and then parsed on the page with $.parseJSON.
        jsString = "GarbevanConnect._postMessage(" + toScriptValue(callbackMethodName) + ",$.parseJSON(\"" + (response==null?"[]":response).replace("\\", "\\\\").replace("\"","\\\"").replace("%", "\\u0025") + "\"))";
        PNLog.i(LogFilter.NATIVE_REQUEST, selectorName + " -> response:" + jsString);
        // Marked before loadUrl so that a repeated call returns early.
        mIsPerformed = true;
        dashboard.loadUrl("javascript:"+jsString );
    }
    
    /**
     * Unlike performCallback, this does not check mIsPerformed, so it can be sent more than once.
     */
    public void performCallbackWithMethod(String method) {
        if (isPending && !isKeeping) {
            NativeConnection.pullRequest(this);
        }
        if (response != null && response.equals("{\"status\":\"ng\"}")) {
            PNLog.i(LogFilter.NATIVE_REQUEST, "response ng");
            return;
        }
        if (isCancelled) {
            PNLog.i(LogFilter.NATIVE_REQUEST, "performCallback isCancelled = true");
            return;
        }
        
        // No callback 
        if (callbackMethodName == null) {
            PNLog.i(LogFilter.NATIVE_REQUEST, "No Callback method");
            return;
        }
        String jsString;
        // method is inserted into the script exactly as given, with no escaping.
        jsString = method + "($.parseJSON(\"" + (response==null?"[]":response).replace("\\", "\\\\").replace("\"","\\\"").replace("%", "\\u0025") + "\"))";
        PNLog.i(LogFilter.NATIVE_REQUEST, "response:" + jsString);
        mIsPerformed = true;
        dashboard.loadUrl("javascript:"+jsString );
    }
    
    /**
     * Use this method if the request has created a JavaScript String directly.
     * @param js JavaScript String
     */
    public void performCallbackWithJSString(String js) {
        // Skips the pending-list handling and mIsPerformed entirely; only cancellation stops it.
        if (isCancelled) {
            PNLog.i(LogFilter.NATIVE_REQUEST, "performCallbackWithJSString isCancelled = true");
            return;
        }
        dashboard.loadUrl("javascript:"+js);
    }
    
    /**
     * When the object of NativeRequest is not performCallback(): when it keeps waiting.
     */
    public void keepRequest() {
        if (isKeeping) {
            return;
        }
        if (!isPending) {
            NativeConnection.pushRequest(this);
        }
        isKeeping = true;
    }
    
    /**
     * Stop the request to know the result of an action from Garbevan server. This is a case pending.
     */
    public void waitForServerResponse() {
        if (isPending) 
            return;
        if (!isKeeping) {
            NativeConnection.pushRequest(this);
        }
        isPending = true;
        // The error makes run skip the immediate callback; defaultManagerListener or another later
        // call is expected to send it.
        error = new GarbevanError(null, 4147, WAIT_FOR_SERVER_RESPONSE, "", "Waiting for server response.");
    }
    
    /**
     * Set the response result in the request as OK. Response is based on JSON.
     */
    public void setAsOk() {
        response = "{\"status\":\"ok\"}";
    }
    
    /**
     * Set the response result in the request as NG. Response is based on JSON.
     */
    public void setAsError() {
        response = "{\"status\":\"ng\"}";
    }
    
    /**
     * Return an error description to the callbackMethod of the HTML side.
     * 
     * @param message error description
     */
    public void setAsError(String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", "ng");
            result.put("error", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        response = result.toString();
    }

    public void setAsOkWithObject(Object data, String key) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("status", "ok");
            obj.put(key, data);
            response = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // On failure the response is empty rather than null, and that empty string is passed
            // to $.parseJSON.
            response = "";
        }
    }
    
    public void setListener(NativeRequestListener l) {
        mListener = l==null?nullListener:l;
    }
    
    /**
     * Cancel the request to know the result of an action from Garbevan server. 
     */
    public void cancel() {
        isCancelled = true;
        if (pendingTask != null) {
            pendingTask.cancel(true);
        }
        mListener.onCancel();
    }
    
    public void startActivityForResult (Intent intent, StartActivityForResultCallback callback) {
        this.callback = callback;
        requestController.startActivityForResult(intent, this);
    }
    
    public void onActivityResult (Intent data) {
        // Throws if onActivityResult comes before startActivityForResult has set callback.
        callback.onActivityResult(data);
    }
    
    public static interface StartActivityForResultCallback {
        public void onActivityResult (Intent data);
    }
    
    
    // Callback ///////////////////////////////
    
    /**
     * Listener for useful methods associated with receive of webServer's response
     */
    public final ManagerListener defaultManagerListener = new ManagerListener() {
        public void onComplete() {  
            PNLog.i(LogFilter.NATIVE_REQUEST, "onComplete called performed:"+mIsPerformed);

            // onComplete does not overwrite a response that was already sent; onFailure and
            // onException rely on performCallback's own mIsPerformed check.
            if (!mIsPerformed) {
                setAsOk();
                NativeRequest.this.performCallback();
            }

        }
        
        public void onFailure(GarbevanError error) {
            PNLog.w("onFailure:"+error);
            setAsError(error.code);
            NativeRequest.this.performCallback();
        }
            
        public void onException(Exception exn) {
            PNLog.w("onException. " + (exn==null?"Exception is null":exn.getMessage()));
            if (exn != null) {
                exn.printStackTrace();
            }
            setAsError(exn==null?null:exn.getMessage());
            NativeRequest.this.performCallback();
        }
    };

}
