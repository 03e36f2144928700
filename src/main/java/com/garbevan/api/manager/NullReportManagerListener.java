/*
 * Report listener whose single success callback only forwards onComplete to a delegate, if one was
 * given.
 */
package com.garbevan.api.manager;

public class NullReportManagerListener extends NullManagerListener implements ReportManagerListener {

	public NullReportManagerListener() {
		super(false);
	}
	public NullReportManagerListener(boolean delegateToGarbevanListener) {
		super(delegateToGarbevanListener);
	}
	public NullReportManagerListener(ManagerListener delegate) {
		super(delegate);
	}

	@Override
	public void onSuccess() {
		delegateOnComplete();
	}

}
