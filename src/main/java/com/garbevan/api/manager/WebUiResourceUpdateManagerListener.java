/*
 * Base listener for web UI resource updates; every method does nothing by default, so subclasses
 * override only the events they need. The PROGRESS_ constants name the stage passed as
 * progressDescription to onProgressChanged, alongside max and value.
 */
package com.garbevan.api.manager;

import com.garbevan.GarbevanError;

import java.util.List;

public abstract class WebUiResourceUpdateManagerListener {
	public static final int PROGRESS_EXTRACT = 0;
	public static final int PROGRESS_CHECK = 1;
	public static final int PROGRESS_DOWNLOAD = 2;
	public static final int PROGRESS_VERIFY = 3;
	public static final int PROGRESS_COPY = 4;

	public void onAvailable(List<WebUiResourceUpdateManager.WebUiResource> availableResources, String newGarbevanVersion) {}

	public void onProgressChanged(int progressDescription, int max, int value) {}

	public void onSuccess() {}

	public void onFailed(GarbevanError error) {}

	public void onException(Exception exception) {}
}
