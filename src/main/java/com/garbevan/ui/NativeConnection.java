package com.garbevan.ui;

import android.net.Uri;

import com.garbevan.GarbevanController;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.parts.DashboardView;

import java.util.ArrayList;
import java.util.List;

public class NativeConnection {
    
    public static final String GARBEVAN_PROTOCOL_SCHEME = "garbevan";
    public static final String GarbevanProtocol = GARBEVAN_PROTOCOL_SCHEME + "://";
    
    public static List<NativeRequest> pendingRequests = new ArrayList<NativeRequest>();
    
    public static boolean isNativeRequest(String url) {
        return url.startsWith(GarbevanProtocol);
    }
    
    // Runs a garbevan:// URL as a native request; other schemes are not handled
    public static boolean nativeActionWithWebView(String url, NativeRequestController requestController, DashboardView dashboard) {
        Uri uri = Uri.parse(url);
        boolean isPerformed = false;
        if (uri.getScheme().equals(GARBEVAN_PROTOCOL_SCHEME)) {
            NativeRequest request = new NativeRequest(uri.toString(), requestController, dashboard);
            request.run();
            isPerformed = true;
        } else {
            PNLog.i(LogFilter.WEBUI_REQUEST, "Not supported URL : " + uri);
        }
        return isPerformed;
    }
    
    // pending request
    public static void pushRequest(NativeRequest request) {
        pendingRequests.add(request);
    }
    public static void pullRequest(NativeRequest request) {
        pendingRequests.remove(request);
    }
    
    public static void cancelAllRequests() {
        for(NativeRequest nr: pendingRequests){
            nr.cancel();
        }
        // The list is emptied after the loop because cancel() marks a request cancelled but does
        // not remove it from the list.
        pendingRequests.clear();
    }
    
    public static void destroyAllRequests() {
        cancelAllRequests();
        GarbevanController garbevan = GarbevanController.getInstance();
        if (garbevan != null) {
            garbevan.setRoomUpdateListener(null);
            garbevan.setInternetMatchPairingListener(null);
        }
    }
    
}
