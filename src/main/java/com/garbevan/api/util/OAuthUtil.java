/*
 * Builds HMAC-SHA1 OAuth signatures and the "OAuth" Authorization header value. sign sorts the
 * parameters by name and joins the method, the encoded URL and the encoded parameter string with
 * '&'. It then keys the MAC with the encoded consumer and token secrets. percentEncode is the
 * shared encoder for every name, value and secret, and getNonce makes random alphanumeric nonces.
 */
package com.garbevan.api.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.message.BasicNameValuePair;

public class OAuthUtil {
	
	private static Random random = new Random();
	
	public static String getNonce() {
		// nextInt(25) gives 0..24, so nonces are 8 to 32 characters long.
		int length = random.nextInt(25) + 8;
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0 ; i < length ; i++) {
			// The bound is 25+25+9+3 = 62: r 0..25 maps to a..z, 26..51 to A..Z, 52..61 to 0..9.
			int r = random.nextInt('z' - 'a' + 'Z' - 'A' + '9' - '0' + 3);
			if (r < 'z' - 'a' + 1) {
				sb.append((char)(r + 'a'));
			} else if (r < 'Z' - 'A' + 'z' - 'a' + 2) {
				sb.append((char)(r + 'A' - ('z' - 'a' + 1)));
			} else {
				sb.append((char)(r + '0' - (('z' - 'a' + 1) + ('Z' - 'A' + 1))));
			}
		}
		return sb.toString();
	}
	
	public static String sign(boolean httpPost, String url, List<BasicNameValuePair> params, String consumerSecret, String tokenSecret) {
		String signature = null;
		List<BasicNameValuePair> sortedParams = new ArrayList<BasicNameValuePair>(params);
		Collections.sort(sortedParams, new Comparator<BasicNameValuePair>() {
			public int compare(BasicNameValuePair object1, BasicNameValuePair object2) {
				// Ordering uses names only; Collections.sort is stable, so pairs with equal names
				// keep their input order.
				return object1.getName().compareTo(object2.getName());
			}
		});
		StringBuilder baseStr = new StringBuilder();
		baseStr.
			append(httpPost ? "POST" : "GET").
			append('&').
			append(percentEncode(url)).
			append('&').
			append(percentEncode(getParametersString(sortedParams)));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			// A null token secret leaves the key as the encoded consumer secret followed by a bare
			// '&'.
			mac.init(new SecretKeySpec((percentEncode(consumerSecret) + '&' + (tokenSecret == null ? "" : percentEncode(tokenSecret))).getBytes(), "HmacSHA1"));
			mac.update(baseStr.toString().getBytes());
			// 2: encode without line wrapping
			signature = Base64.encodeToString(mac.doFinal(), 2);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		
		return signature;
	}
	
	private static String getParametersString(List<BasicNameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		for (BasicNameValuePair param : params) {
			sb.
				append(percentEncode(param.getName())).append('=').append(percentEncode(param.getValue())).
				append('&');
		}
		// Drops the trailing '&'; params must hold at least one pair, or this call throws.
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
	
	public static String createOAuthHeaderParameter(List<BasicNameValuePair> oauthParams) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("OAuth ");
		
		for (BasicNameValuePair param : oauthParams) {
			sb.
				append(percentEncode(param.getName())).append('=').append('\"').append(percentEncode(param.getValue())).append('\"').
				append(',').append(' ');
		}
		
		// Cuts the trailing ", ", giving for example: OAuth a="1", b="2".
		return sb.substring(0, sb.length() - 2);
	}
	
	public static String percentEncode(final String str) {
		try {
			byte[] src = str.getBytes("UTF-8");
			StringBuilder sb = new StringBuilder();
			for (byte item : src) {
				// Letters, digits and -._~ pass through; any other UTF-8 byte becomes %XX, so a
				// space gives %20 and 'é' gives %C3%A9.
				if (Character.isLowerCase((char)item) ||
					Character.isUpperCase((char)item) ||
					Character.isDigit((char)item) ||
					item == '-' ||
					item == '.' ||
					item == '_' ||
					item == '~') {
					sb.append((char)item);
				} else {
					// The & 0xFF mask turns a negative byte such as -61 into 195, printed as C3.
					sb.append('%').append(String.format("%02X", item & 0xFF));
				}
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
}
