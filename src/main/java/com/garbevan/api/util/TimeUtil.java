package com.garbevan.api.util;

/**
 * Time helpers.
 */
public class TimeUtil {

	/**
	 * @return the current time as UTC epoch milliseconds
	 */
	public static long getUTC() {
		// This is wall-clock time, so it jumps when the device clock is changed.
		return System.currentTimeMillis();
	}
}
