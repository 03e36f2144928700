package com.garbevan;

/**
 * Checked exception carrying a GarbevanError; GarbevanError(String, Exception) copies the wrapped
 * error's fields back out of it.
 */
public class GarbevanException extends Exception {

	private static final long serialVersionUID = 1L;

	public final GarbevanError error;

	public GarbevanException(GarbevanError error) {
		// The message is the error's message; a null error gives a null message.
		super(error != null ? error.message : null);
		this.error = error;
	}
}
