/*
 * Static helpers that join collections and arrays into delimited strings and shorten long strings
 * with a trailing ellipsis.
 */
package com.garbevan.api.util;

import java.util.Arrays;
import java.util.Collection;

public class StringUtil {

	public static <T> String join(Collection<T> xs, String delimiter) {
		if (xs.size() == 0) return "";
		StringBuilder builder = new StringBuilder();
		for (T x : xs) {
			builder.append(x.toString());
			builder.append(delimiter);
		}
		// Every element is followed by the delimiter, so the last one is cut off: [a, b] with ", "
		// builds "a, b, " and returns "a, b".
		return builder.substring(0, builder.length() - delimiter.length());
	}

	public static <T> String join(Collection<T> xs) {
		return join(xs, ",");
	}
	
	public static String join(Object[] xs) {
		if (xs == null) return "--null--";
		return join(Arrays.asList(xs));
	}
	
	/**
	 * Truncate String on reasonable length.
	 * @param len reasonable string length
	 * @return truncated String with ellipsis "..."
	 */
	public static String truncateString(String str, int len) {
		// A null input becomes the bare ellipsis rather than null.
		if (str == null) {
			str = "...";
		} else if ( str.length() >= len ) {
			try {
				str = str.substring(0, len) + "...";
			} catch (Exception e) {
				str = null;
			}
		}
		return str;
	}

}
