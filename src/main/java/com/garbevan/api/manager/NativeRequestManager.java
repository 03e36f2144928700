/*
 * Creates native-request tasks that use the controller's shared HTTP service.
 */
package com.garbevan.api.manager;

import com.garbevan.GarbevanController;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.tasks.NativeRequestTask;
import com.garbevan.ui.NativeRequest;

public class NativeRequestManager {

	public NativeRequestTask request(NativeRequest nativeRequest, String token) {
		HTTPService httpService = GarbevanController.getInstance().getHttpService();
		// Unlike the other managers here, this returns the task without calling execute, so
		// nothing is sent until the caller starts it.
		return new NativeRequestTask(httpService, token, nativeRequest);
	}
}
