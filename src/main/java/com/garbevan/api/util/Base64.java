package com.garbevan.api.util;

/**
 * Base64 encoding for the OAuth signature; flags as in android.util.Base64 (2 = NO_WRAP).
 */
public class Base64 {

	public static String encodeToString(byte[] input, int flags) {
		// Delegates to the platform class, so this does not work in plain JVM unit tests.
		return android.util.Base64.encodeToString(input, flags);
	}
}
