/* Stand-in for the old Facebook SDK's FacebookError: an error reported by the Graph service or sign-in. */
package com.facebook.android;

/**
 * Only a message here. The SDK's FacebookError also carries an error type and code.
 */
public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
