/*
 * Base for models that can be checked against an inclusive version range.
 */
package com.garbevan.api.networklmpl.http.models;

public abstract class Model {
	
	private int minVersion = 0;
	private int maxVersion = 99999999;
	
	public boolean isAvailable(int versionNumber) {
		// With the fixed bounds, 0 and 99999999 pass while -1 fails.
		return (minVersion <= versionNumber && maxVersion >= versionNumber);
	}
}
