/*
 * Device listener that ignores registration and transfer results; both successes only forward
 * onComplete to a delegate, if one was given.
 */
package com.garbevan.api.manager;

public class NullDeviceManagerListener extends NullManagerListener implements
		DeviceManagerListener {

	public NullDeviceManagerListener() {
		super(false);
	}
	public NullDeviceManagerListener(boolean delegateToGarbevanListener) {
		super(delegateToGarbevanListener);
	}
	public NullDeviceManagerListener(ManagerListener delegate) {
		super(delegate);
	}

	@Override
	public void onDeviceRegisterSuccess() {
		delegateOnComplete();
	}

	@Override
	public void onTransferSuccess() {
		delegateOnComplete();
	}

}
