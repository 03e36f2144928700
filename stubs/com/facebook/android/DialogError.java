/* Stand-in for the old Facebook SDK's DialogError: a failure of a sign-in or post dialog. */
package com.facebook.android;

/**
 * Only a message here. The SDK's DialogError also carries an error code and the failing URL.
 */
public class DialogError extends Throwable {

    public DialogError(String message) {
        super(message);
    }
}
