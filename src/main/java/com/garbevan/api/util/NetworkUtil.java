/*
 * Detects an S3-style XML error body and turns its Code and Message into a GarbevanError with code
 * 4097.
 */
package com.garbevan.api.util;

import com.garbevan.GarbevanError;

public class NetworkUtil {

	public static boolean isS3ErrorXml(String xml) {
		if (xml == null) return false;
		if (!xml.startsWith("<?xml ")) return false;
		if (xml.indexOf("<Error>") == -1) return false;
		return true;
	}

	private static String substringBetween(String str, String open, String close) {
		// Uses each tag's first occurrence: "<Code>X</Code>" yields "X".
		int from = str.indexOf(open) + open.length();
		int to = str.indexOf(close);
		return str.substring(from, to);
	}

	public static GarbevanError getS3Error(String xml) {
		GarbevanError error = null;
		if (isS3ErrorXml(xml)) {
			String code = substringBetween(xml, "<Code>", "</Code>");
			String message = substringBetween(xml, "<Message>", "</Message>");
			error = new GarbevanError(null, 4097, code, "", message);
		}
		return error;
	}
}
