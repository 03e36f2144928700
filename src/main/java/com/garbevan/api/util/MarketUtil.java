package com.garbevan.api.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MarketUtil {

    /**
     * Goto market search page with package query
     * @param context
     * @param query
     */
    public static final void searchAndroidMarketForPackage( Context context, String query ) {
    	// The query is not URL-encoded, so callers must encode any reserved characters.
    	gotoAndroidMarket( context, "market://search?q=pname:" + query );	
    }
	
    /**
     * Goto market search page with normal string query
     * @param context
     * @param query
     */
    public static final void searchAndroidMarketForString( Context context, String query ) {
    	gotoAndroidMarket( context, "market://search?q=" + query );	
    }
    
    /**
     * Goto market search page with developer name query
     * @param context
     * @param query
     */
    public static final void searchAndroidMarketForDeveloper( Context context, String query ) {
    	gotoAndroidMarket( context, "market://search?q=pub:" + query );	
    }
    
    /**
     * Goto market page
     * @param context
     * @param query
     */
    public static final void gotoAndroidMarket( Context context, String query ) {
    	
		Uri uri = Uri.parse( query );
		Intent intent = new Intent( Intent.ACTION_VIEW, uri );
		// NEW_TASK is needed when the context is not an Activity.
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		// Throws ActivityNotFoundException if no app handles the URI. It is not caught here.
		context.startActivity( intent );
    }
    
    public static boolean isAndroidMarketApp( String url ) {
    	// The prefix must be at the very start of the URL. A null url throws.
    	return ( url.indexOf( "market://search?q=pname:" ) == 0 );
    }

    public static boolean isAuoneMarket( String url ) {
    	return ( url.indexOf( "auonemkt://details?id=" ) == 0 );
    }

}
