package com.garbevan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.format.Time;

import com.garbevan.JSONSerializable;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

/**
 * Static helpers: time, versions, bitmaps, hashes, files and JSON.
 */
public class MiscUtil {

	private MiscUtil() {
	}

	/**
	 * @return seconds since the epoch
	 */
	public static long getUnixTime() {
		// Integer division truncates, so 1999 ms gives 1.
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Turns "x.y[.z]" into x * 1000000 + y * 1000 + z so versions compare as integers, e.g. "1.9"
	 * gives 1009000 and "2.3.1" gives 2003001. Each part counts only its leading digits ("3b" is
	 * 3) and is capped at 999; missing parts and null count as 0.
	 */
	public static int convertStringVersionToInteger(String version) {
		// split drops trailing empty strings, so "1.2." reads as "1.2"; null gives no parts and
		// the result 0.
		String[] parts = version == null ? new String[0] : version.trim().split("\\.");
		int result = 0;
		for (int i = 0; i < 3; i++) {
			int number = 0;
			if (i < parts.length) {
				String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
				if (digits.length() > 0) {
					number = Math.min(Integer.parseInt(digits), 999);
				}
			}
			// Each part takes three digits. "2.3.1" gives (2*1000+3)*1000+1 = 2003001, and a
			// fourth part is ignored.
			result = result * 1000 + number;
		}
		return result;
	}

	/**
	 * Downloads and decodes the image at the URI (http, https or file); null if it is not an image.
	 */
	public static Bitmap createBitmap(Uri uri) throws IOException {
		// URL understands http, https and file; a content URI throws MalformedURLException, which
		// is an IOException.
		InputStream in = new URL(uri.toString()).openStream();
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			// Closed plainly, so a close error is thrown like a read error.
			in.close();
		}
	}

	public static Bitmap createBitmap(File file) throws FileNotFoundException {
		// A missing file throws before the try, so there is nothing to close then.
		FileInputStream in = new FileInputStream(file);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * Last path segment, e.g. "inroom.html" for "http://host/a/inroom.html?x=1"; "" for a path
	 * ending in "/".
	 */
	public static String getFileNameFromURL(URL url) {
		String path = url.getPath();
		// With no slash, lastIndexOf gives -1 and the whole path is returned; an empty path gives
		// "".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Parses an RFC 3339 time such as "2012-04-01T09:00:00+09:00"; throws
	 * android.util.TimeFormatException for other text.
	 */
	public static Time convertStringToTime(String value) {
		Time time = new Time();
		time.parse3339(value);
		return time;
	}

	/**
	 * Request verifier of a dedup request: SHA-1 of the game secret, session id and counter joined
	 * without separators.
	 */
	public static String getVerifier(String gameSecret, String sessionId, int counter) {
		// The counter is appended in decimal: secret "s", session "x" and counter 12 hash "sx12".
		return getSHA(gameSecret + sessionId + counter);
	}

	/**
	 * @return lowercase hex SHA-1 of the UTF-8 bytes
	 */
	public static String getSHA(String value) {
		try {
			// Fixing UTF-8 keeps the hash independent of the device's default charset.
			return toHex(MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this is not expected.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return lowercase hex HMAC-SHA1 of data, keyed with secret
	 */
	public static String getSHA1WithSecret(String data, String secret)
			throws InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
		return toHex(mac.doFinal(data.getBytes("UTF-8")));
	}

	/**
	 * Makes linkPath a symbolic link to target, replacing an existing link there.
	 *
	 * @return false when the link could not be made
	 */
	public static boolean createSymbolicLink(String target, String linkPath) {
		try {
			Path link = Paths.get(linkPath);
			// Only a link is removed. A regular file at linkPath makes createSymbolicLink fail
			// with FileAlreadyExistsException, which gives false.
			if (Files.isSymbolicLink(link)) {
				Files.delete(link);
			}
			// A relative target is stored as given and resolved against the link's directory.
			Files.createSymbolicLink(link, Paths.get(target));
			return true;
		} catch (IOException | UnsupportedOperationException | SecurityException e) {
			PNLog.e("Failed to link " + linkPath + " to " + target + ". " + e);
			return false;
		}
	}

	/**
	 * @return lowercase hex MD5 of the file's content, or "" if reading fails midway
	 */
	public static String getMD5FromFile(String path) throws FileNotFoundException {
		// Opened outside the try, so a missing file throws instead of returning "".
		FileInputStream in = new FileInputStream(path);
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Reading in 8 KB chunks keeps large files out of memory.
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) != -1) {
				digest.update(buffer, 0, length);
			}
			return toHex(digest.digest());
		} catch (IOException e) {
			PNLog.e(e);
			return "";
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected.
			throw new IllegalStateException(e);
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * @return 32 lowercase hex characters: the MD5 of the UTF-8 bytes
	 */
	public static String getMD5FromString(String value) throws NoSuchAlgorithmException {
		return toHex(MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8)));
	}

	public static JSONArray convertToJSONArray(List<? extends JSONSerializable> list) {
		JSONArray array = new JSONArray();
		for (JSONSerializable element : list) {
			array.put(element.toJSONObject());
		}
		return array;
	}

	public static boolean existsInAssetsDirectory(Context context, String path) {
		try {
			// Opening the stream is the existence check; it is closed at once.
			context.getAssets().open(path).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @return the Android release, e.g. "4.0.3"
	 */
	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// b & 0xff gives an int from 0 to 255, so -1 prints as "ff", and %02x pads 10 to "0a".
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static void closeQuietly(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
			// Logged only at debug level, because the data was already read and a close error
			// changes no result.
			PNLog.d(LogFilter.MISC, "close failed. " + e);
		}
	}
}
