/*
 * Checks user-entered arguments locally and reports each problem as a GarbevanError tagged with a
 * fixed file URI. Each validatesX method returns null when its input passes and stops at the first
 * failing rule. hasInvalidParams and hasInvalidUserName turn those checks into booleans, and the
 * first also pushes the error through a ManagerListener as a failure followed by completion.
 */
package com.garbevan.api.util;

import com.garbevan.GarbevanError;
import com.garbevan.api.manager.ManagerListener;
import com.garbevan.devel.PNLog;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validator
 * This validates just arguments.
 */
public class ValidationUtil {
	
	/**
	 * Set once in the static block, and null only if the literal fails to parse.
	 */
	public static final URI uri;
	static {
		URI temp = null;
		try {
			temp = new URI("file:///localvalidation");
		} catch (URISyntaxException e) { }
		uri = temp;
	}
	
	/**
	 * Validate and returns error if it has. 
	 * Allow [a-zA-Z0-9_-.] and 15 chars for Garbevan username.
	 * Disallow username that starts with 'test' or 'guest'.
	 */
	public static GarbevanError validatesGarbevanUsername(String username) {
		GarbevanError error = null;
		
		// Length is checked before the prefix and character rules, so a 16-char name fails as
		// too_long even if every character is legal.
		if (username.length() > 15) {
			error = new GarbevanError(uri, 0, 
					"invalid_parameter", "too_long", "too long parameter");
		} else {
			if (username.startsWith("test") || username.startsWith("guest")) {
				error = new GarbevanError(uri, 0, "already_exists", "username", "that username can't be used");
			} else {
				// Letters, digits, hyphen, underscore and dot, one to fifteen of them; an empty
				// name fails here because the length check lets it through.
				String pattern = "^([a-zA-Z0-9]|-|_|\\.){1,15}$";
				Pattern pat = Pattern.compile(pattern);
				Matcher matcher = pat.matcher(username);
				if (!matcher.matches()) {
					error = new GarbevanError(uri, 0, "invalid_parameter", "illegal_chars",
							"ValidationUtil.validatesGarbevanUsername rejected");
				}
			}
		}
		
		return error;
	}

	/**
	 * Validate and returns error if it has.
	 * The email must contain exactly one '@' with text on both sides.
	 */
	public static GarbevanError validatesEmail(String email) {
		GarbevanError error = null;
		
		// One '@' with at least one non-'@' character on each side: "a@b" passes, while "a@b@c"
		// and "@b" fail.
		String pattern = "[^@]+@[^@]+";
		Pattern pat = Pattern.compile(pattern);
		Matcher matcher = pat.matcher(email);
		if (!matcher.matches()) {
			error = new GarbevanError(uri, 0, "invalid_parameter", "illegal_email",
					"ValidationUtil.validatesGarbevanUsername rejected");
		}
		
		return error;
	}
	
	/**
	 * Validate and returns error if it has.
	 */
	public static GarbevanError validatesPresenceOf(String... strings) {
		GarbevanError error = null;
		
		// Only the first null or empty string yields an error; later ones are not examined.
		for (String string : strings) {
			if (string == null || string.length() == 0) {
				error = new GarbevanError(uri, 0, "missing_parameter", 
						"missing parameter", "ValidationUtil.validatesPresenceOf rajected");
				break;
			}
		}
		
		return error;
	}
	
	/**
	 * Validate and returns error if it has.
	 */
	public static GarbevanError validatesConfirmationOf(String value, String confirmation) {
		GarbevanError error = null;
		
		if (!value.equals(confirmation)) {
			error = new GarbevanError(uri, 0, "invalid_parameter", "password_mismatch"
					, "ValidationUtil.validatesGarbevanUsername rejected");
		}
		
		return error;
	}
	
	/**
	 * Validate and notify appropriate error.
	 */
	public static boolean hasInvalidParams(ManagerListener listener, String... strings) {
		
		// The first missing string ends the loop. With a null listener the method still returns
		// true, just without notification.
		for (String str : strings) {

			GarbevanError error = ValidationUtil.validatesPresenceOf(str);
			if (error != null) {
				if (listener != null) {
					notifyFailureAndCompletion(listener, error);
				}
				return true;
			}
		}
				
		return false;
	}
	
	private static void notifyFailureAndCompletion(ManagerListener listener, GarbevanError error) {
		listener.onFailure(error);
		listener.onComplete();
	}
	
	public static boolean hasInvalidUserName(String username){
		GarbevanError error = ValidationUtil.validatesGarbevanUsername(username);
		if (error != null) {
			PNLog.w("" + error.message);
		}
		return error != null;
	}
	

}
