/*
 * Hosts the dashboard's web pages. Both constructors inflate a layout holding a title TextView, a
 * WebView and a background ImageView, and DashboardClient decides where each navigation goes.
 * Native request URLs go to NativeConnection with the NativeRequestController, market links to
 * MarketUtil, and external http(s) and mailto links to other activities; other pages load in place
 * and the title follows their nav_bar_title parameter. needReload becomes true when an external
 * page starts inside the WebView and is reset by later loads, reloads and back navigation, so the
 * host can poll isNeedReloading(). Registered DashboardViewListeners are told of page start,
 * finish and URL overrides. loadHome needs setGarbevan and setHomeDashboardUrl first, and isHome
 * and goBack need a non-null home URL.
 */
package com.garbevan.ui.parts;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garbevan.Global;
import com.garbevan.GarbevanController;
import com.garbevan.R;
import com.garbevan.api.util.MarketUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.NativeConnection;
import com.garbevan.ui.NativeRequestController;
import com.garbevan.ui.UpdateDashboardActivity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class DashboardView extends FrameLayout {
    /**
     * Read only by updateTitleLavel, which takes the game title from its config when the home URL
     * is shown.
     */
    private GarbevanController garbevan;
    private ImageView background = null;
    /**
     * Background parked while background is still null. The field has no initializer, so a value
     * written during the superclass constructor survives; init applies it and then drops it.
     */
    private Drawable drawable;
    /**
     * Only stored and returned by this class; it defaults to UpdateDashboardActivity.
     */
    private Class<?> mUpdateDashboardActivity = UpdateDashboardActivity.class;
    private WebView webView;
    private TextView title;
    private String homeDashboardUrl;
    /**
     * Set by onPageStarted after handing an external page to another activity. It is reset by
     * loadUrl with a URL, loadHome, both reload forms and a goBack that navigates.
     */
    private boolean needReload = false;
    /**
     * Passed to NativeConnection.nativeActionWithWebView whenever a native request URL is
     * intercepted.
     */
    private NativeRequestController controller;

    /**
     * Listeners keyed by name. Registering an existing name replaces its listener, and HashMap
     * iteration calls them in no fixed order.
     */
    private HashMap<String, DashboardViewListener> subsets = new HashMap<String, DashboardViewListener>();
    /**
     * The constructor's context, kept for string lookups and for starting the mailto activity.
     */
    private Context mAppContext = null;

    public DashboardView(Context context) {
        super(context);
        mAppContext = context;
        init(context);        
    }
    
    public DashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAppContext = context;
        init(context);  
    }
    
    /**
     * Runs from both constructors. The background ImageView is looked up last, so a drawable
     * parked before it existed is applied here.
     */
    private void init(Context context) {
        View dashboard = View.inflate( context, R.layout.pn_dashboard_view, null );
        addView( dashboard );
        title = (TextView) dashboard.findViewById( R.id.TextView01 );
        webView = (WebView) dashboard.findViewById( R.id.WebView01 );
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setBackgroundColor(0);    // transparent so we can see the background.
        webView.setVerticalScrollbarOverlay(true);
        
        final WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setCacheMode(0);
        webViewSettings.setLightTouchEnabled(false);
        // The theme's pages are local files, which a WebView may not read by default since API 30.
        webViewSettings.setAllowFileAccess(true);

        webView.setWebViewClient(new DashboardClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                PNLog.i(LogFilter.DASHBOARD, "Javascript Alert(" + message + ")");
                Toast.makeText(getContext(), message, 10000).show();
                // confirm() lets the page's alert() call return, and returning true stops the
                // WebView from showing its own dialog; the message appears as a Toast instead.
                result.confirm();
                return true;
            }
        });

        background = (ImageView) dashboard.findViewById( R.id.ImageView01 );
        if (drawable != null) background.setImageDrawable( drawable );
        drawable = null;
    }

    public void setGarbevan(GarbevanController garbevan) {
        this.garbevan = garbevan;
    }

    public void setNativeRequestController( NativeRequestController controller ) {
        this.controller = controller;
    }
    
    /**
     * To change the class to call on update of user data
     * @param activity version of updateDashboard
     */
    public void setUpdateDashboardActivity( Class<?> activity ) {
        mUpdateDashboardActivity = activity;
    }
    
    public Class<?> getUpdateDashboardActivity() {
        return mUpdateDashboardActivity;
    }

    public void setHomeDashboardUrl(String homeUrl) {
        homeDashboardUrl = homeUrl;
    }

    /**
     * @param text Title
     */
    public void setTitleText( String text ) {
        title.setText(text);
    }
    
    public void registerDashboardViewListener(String name, DashboardViewListener aListener){
        subsets.put(name, aListener);       
    }
    public void removeDashboardViewListener(String name){
        subsets.remove(name);       
    }
    public void removeAllDashboardViewListener() {
        subsets.clear();
    }

    /**
     * Saves the WebView history and the current title under a fixed key. restoreState reads the
     * same key and leaves the title unchanged when the key is missing.
     */
    public void saveState(Bundle outState){
        webView.saveState(outState);
        outState.putCharSequence( "com.garbevan.ui.parts.DashboardView.title", title.getText());
    }

    public void restoreState(Bundle inState){
        webView.restoreState(inState);
        webView.setBackgroundColor(0);    // transparent so we can see the background.
        final CharSequence titleText = inState.getCharSequence("com.garbevan.ui.parts.DashboardView.title" );
        if (titleText != null) title.setText( titleText );
    }

    public void clearHistory() {
        webView.clearHistory();
    }

    public void clearCache( boolean includeDiskFiles ) {
        webView.clearCache( includeDiskFiles );
    }

    public boolean isNeedReloading() {
        return needReload;
    }

    /**
     * A null URL means the home page. Otherwise needReload is cleared and the URL loaded, and a
     * null webView is only logged. Unlike loadHome, this path does not update the title.
     */
    public void loadUrl( String url ) {
        if (url == null)  {
            loadHome();
        } else {
            needReload = false;
            if( webView != null ) {
                webView.loadUrl( url );
            }
            else {
                PNLog.w( "WebView is null." );
            }
        }
    }

    /**
     * Defers loadUrl to the handler's thread, for callers that are not on the thread owning the
     * WebView.
     */
    public void loadUrlAtHandlerPost( final String url,final Handler handler ) {
        handler.post(new Runnable() {
            
            @Override
            public void run() {
                PNLog.d(LogFilter.UI, "loadUrlAtHandlerPost.");
                loadUrl( url );
            }
        });

    }

    public void loadHome() {
        needReload = false;
        webView.loadUrl( homeDashboardUrl );
        // With the home URL, updateTitleLavel shows the game title from the controller config, so
        // garbevan must already be set.
        updateTitleLavel( homeDashboardUrl );
    }

    /**
     * Besides stopping the page, this destroys every NativeConnection request, whereas a new page
     * start only cancels them.
     */
    public void stopLoading() {
        webView.stopLoading();
        NativeConnection.destroyAllRequests();
    }

    public void reload() {
        reload( false );
    }
    
    public void reloadAtHandlerPost( final Handler handler ) {
        handler.post(new Runnable() {
            
            @Override
            public void run() {
                reload( true );
            }
        });
    }

    /**
     * clearView blanks the old content before reloading. reloadAtHandlerPost uses that form, while
     * reload() keeps the old content visible until the new page draws.
     */
    public void reload( boolean clearView ) {
        needReload = false;
        if( clearView ) webView.clearView();
        webView.reload();
    }

    /**
     * Returns whether the back action was consumed. On the home page it returns false. Off home
     * with BACK allowed by Global.checkCanUseButtons, it returns false if the WebView has no
     * history; otherwise history.back runs and it returns true. Off home with BACK not allowed, it
     * returns true without navigating, so the press is still swallowed.
     */
    public boolean goBack() {
        boolean canGoBack = false;
        PNLog.i( LogFilter.DASHBOARD, "go back from:" + webView.getUrl() );
        if ( isHome() == false ) {
            if ( canGoBack() ) {
                if ( ! webView.canGoBack() ) {
                    // Cannot go back anymore.
                    return canGoBack;
                }
                // Allow going back.
                needReload = false;
                // Navigation happens in page script, and only when $.localize.data.application
                // exists on the loaded page; otherwise the javascript: URL does nothing.
                webView.loadUrl("javascript:if($&&$.localize&&$.localize.data&&$.localize.data.application){history.back(-1)}" );
            }
            canGoBack = true;
        }
        return canGoBack;
    }

    public String getUrl() {
        return webView.getUrl();
    }

    /**
     * False on the home page, when the home URL or webView is unset, or when
     * Global.checkCanUseButtons throws IllegalArgumentException, which is only logged.
     */
    public boolean canGoBack() {
        boolean checkCanUseButtons = false;

        if( homeDashboardUrl != null && webView != null && !isHome() ) {
            try {
                checkCanUseButtons = Global.checkCanUseButtons( Global.Buttons.BACK, webView.getUrl() );
            } catch (IllegalArgumentException e) {
                PNLog.w("" + e.getMessage());
            }
        }

        return checkCanUseButtons;
    }
    
    public boolean isHome() {
        // A null homeDashboardUrl throws NullPointerException here, so setHomeDashboardUrl must
        // come first.
        return homeDashboardUrl.equals( webView.getUrl() );
    }

    /**
     * Other URLs use the first nav_bar_title query parameter, decoded as UTF-8. For example,
     * page.html?a=1&nav_bar_title=Friends sets "Friends". With no such parameter, a null URL or an
     * unparsable URI, the title stays as it was.
     */
    private void updateTitleLavel(String url) {


        if (url != null) {
            if( url.equals( homeDashboardUrl ) ) {
                title.setText(garbevan.getConfig().mGameTitle);
            } else {
                try {
                    List<NameValuePair> values = URLEncodedUtils.parse(new URI(url), "UTF8");
                    Iterator<NameValuePair> iter = values.iterator();
                    while(iter.hasNext())
                    {
                        NameValuePair pair = iter.next();
                        if (pair.getName().equals("nav_bar_title"))
                        {
                            title.setText(pair.getValue());
                            break;
                        }
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void showTitle() {
        title.setVisibility( View.VISIBLE );
    }
    
    public void hideTitle() {
        title.setVisibility( View.GONE );
    }
    
    /**
     * Sends the image to the background ImageView behind the transparent WebView instead of the
     * FrameLayout itself, or parks it until init creates that view.
     */
    @Override
    public void setBackgroundDrawable( Drawable d ) {
        if( background == null ) {
            drawable = d;
        } else {
            background.setImageDrawable( d );
        }
    }
    
    @Override
    public void setBackgroundResource( int resId ) {
        if( background == null ) {
            drawable = getResources().getDrawable( resId );
        } else {
            background.setImageResource( resId );
        }
    }
    
    /**
     * After this the WebView is destroyed, so this view cannot load pages again.
     */
    @Override
    protected void onDetachedFromWindow() {
        PNLog.i(LogFilter.DASHBOARD, "onDetachedFromWindow");
        super.onDetachedFromWindow();
        this.stopLoading();
        webView.destroy();
    }

    class DashboardClient extends WebViewClient {
        private boolean isAdvert( String url ) {
            return ( url.startsWith( "http:" ) || url.startsWith( "https:" ) ) &&
                    ( ! url.contains( "//192.168." ) );
        }
        
        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            PNLog.i(LogFilter.DASHBOARD, "onError(" + description + "):" + failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            PNLog.i(LogFilter.DASHBOARD, "Page Finished");
            Iterator<DashboardViewListener> iter = subsets.values().iterator();
            while (iter.hasNext()) {
                DashboardViewListener a = iter.next();
                a.onPageFinished(view, url);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            PNLog.d(LogFilter.DASHBOARD, "Resource : " + url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            PNLog.i(LogFilter.DASHBOARD, "Started : " + url);
            // Pending NativeConnection requests from the previous page are cancelled before any
            // listener hears of the new one.
            NativeConnection.cancelAllRequests();
            Iterator<DashboardViewListener> iter = subsets.values().iterator();
            while (iter.hasNext()) {
                DashboardViewListener a = iter.next();
                a.onPageStarted(view, url, favicon);
            }
            
            if( isAdvert( url ) ) {
                // External page: open it outside the dashboard and mark the dashboard for reload.
                webView.stopLoading();
                needReload = true;
                Intent myIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
                getContext().startActivity(myIntent);
            }
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            PNLog.i(LogFilter.DASHBOARD, "Should  : " + url);

            // The literal string "null" is treated like a null URL and left to the WebView.
            if (url == null || url.equals("null")) {
                PNLog.w( "url is null or equals(null). + " + url );
                return false;
            }
            Iterator<DashboardViewListener> iter = subsets.values().iterator();
            while (iter.hasNext()) {
                DashboardViewListener a = iter.next();
                a.shouldOverrideUrlLoading(view, url);
            }
            
            if( NativeConnection.isNativeRequest( url ) ) {
                // A native URL NativeConnection does not recognise is only logged and is still
                // reported as handled.
                if( !NativeConnection.nativeActionWithWebView(url, controller, DashboardView.this) ) {
                    PNLog.e("Unknown request is received");
                }
            }
            else if (MarketUtil.isAndroidMarketApp(url) || MarketUtil.isAuoneMarket(url)) {
                try {
                    MarketUtil.gotoAndroidMarket(getContext(), url);
                } catch( ActivityNotFoundException e ) {
                    // Each market type shows its own dialog, so a URL matching both would show
                    // two.
                    if(MarketUtil.isAndroidMarketApp(url)) {
                        GarbevanController.getInstance().showAlertDialog(
                            "Android Market Not Found",
                            "Android " + mAppContext.getString(R.string.PN_UI_Market_not_found)
                        );
                    }
                    if(MarketUtil.isAuoneMarket(url)) {
                        GarbevanController.getInstance().showAlertDialog(
                            "au one Market Not Found",
                            "au one " + mAppContext.getString(R.string.PN_UI_Market_not_found)
                        );
                    }
                }
            }
            else if( isAdvert( url ) ) {
                // External page: open it outside the dashboard.
                Intent myIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
                getContext().startActivity(myIntent);
            }
            else if (url.indexOf("mailto:") == 0) {
                Intent myIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                mAppContext.startActivity(myIntent);
                // Reloads the current dashboard page after the mailto URL goes to a mail activity.
                view.reload();
            }
            else if (url.contains("inroom_joined.html")) {
                // The helper returns "" rather than null, so loadUrl always takes its non-home
                // path here.
                String newUrl = getAddingReferrerUrl(url);
                loadUrl(newUrl.toString());
                
            }
            else {
                updateTitleLavel( url );
                // Plain in-dashboard navigation cancels outstanding native requests, updates the
                // title from the target URL, and lets the WebView load it.
                NativeConnection.cancelAllRequests();
                return false;
            }
            return true;
            
        }

        private String getAddingReferrerUrl(String _url) {
            PNLog.d(LogFilter.DASHBOARD,"Start. " + _url);
            
            String url = DashboardView.this.getUrl();
            
            String returnUrl = "";

            if( url == null ) {
                returnUrl = "";
                
            } else {
                String[] url_array = url.split("\\?");

                String referrer = "";

                // split drops trailing empty strings, so a URL made only of '?' characters yields
                // an empty array and the referrer stays "".
                if (url_array.length != 0) {
                    referrer = url_array[0];
                }

                StringBuffer newUrl = new StringBuffer();
                newUrl.append(_url);

                // 持っているURLに ? が含まれていれば & で連結
                if (_url.contains("?")) {
                    newUrl.append("&");
                // なければ ? で連結
                } else {
                    newUrl.append("?");
                }
                newUrl.append("referrer=" + referrer);
                returnUrl = newUrl.toString();
                
                PNLog.d(LogFilter.DASHBOARD, "new Url is " + returnUrl);
            }

            return returnUrl;
        }

    }
}
