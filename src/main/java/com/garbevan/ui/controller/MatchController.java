/*
 * Holds the current match mode as static state shared across the process. Other controllers and
 * the session listener read it to choose between Internet and nearby behaviour. set_match_type
 * maps the request's match_type text onto that state.
 */
package com.garbevan.ui.controller;

import java.util.Map;

/**
 * Controller class for managing Garbevan match view.
 *
 */
public class MatchController extends NativeController {

	private static final String LOGTAG = "matchController";

	/**
	 * Static and public, so every controller instance and other classes share one value. It stays
	 * null until set_match_type or setState assigns it.
	 */
	public static MatchState mState;
	private static final String INTERNET_MATCH = "internet";
	private static final String LOCAL_MATCH = "local";
	private static final String WAITING = "waiting";
	
	public static MatchState getState() {
		return mState;
	}

	public static void setState(MatchState state) {
		MatchController.mState = state;
	}

	/**
	 * FieldFieldName: set_match_type
	 * Description: Set match type.
	 * Parameters: 
	 *  match_type : String
	 */

	public void set_match_type() {
		Map<String, String> params = request.getParams();
		String matchTypeName = params.get("match_type");
		// Reset to None first, so a missing match_type ends as None with an OK result. An
		// unrecognised name also ends as None, but with an error.
		mState = MatchState.None;
		if (matchTypeName == null) {
			this.request.setAsOk();
			return;
		}
		// For example, "local" gives Local, while "Local" matches no constant and is reported as
		// an error.
		if (matchTypeName.equals(INTERNET_MATCH)) {
			mState = MatchState.Internet;
		} else if (matchTypeName.equals(LOCAL_MATCH)) {
			mState = MatchState.Local;
		} else if (matchTypeName.equals(WAITING)) {
			mState = MatchState.Waiting;
		} else {
			this.request.setAsError();
			return;
		}
		this.request.setAsOk();
	}


    static public enum MatchState {
    	
    	/** No match */
    	None,
    	/** Match via Internet */
    	Internet,
    	/** Nearby match */
    	Local,
          
    	/**
    	 * set_match_type never produces Finishing; only setState can assign it.
    	 */
    	Finishing,
    	
    	Waiting

    };
    
}
