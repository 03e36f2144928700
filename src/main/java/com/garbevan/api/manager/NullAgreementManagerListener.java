/*
 * Agreement listener that drops the shown agreements; success only forwards onComplete to a
 * delegate, and failures use the inherited routing.
 */
package com.garbevan.api.manager;

import com.garbevan.Agreement;

import java.util.List;

public class NullAgreementManagerListener extends NullManagerListener implements AgreementManagerListener {

	public NullAgreementManagerListener() {
		super(false);
	}
	public NullAgreementManagerListener(boolean delegateToGarbevanListener) {
		super(delegateToGarbevanListener);
	}
	public NullAgreementManagerListener(ManagerListener delegate) {
		super(delegate);
	}

	@Override
	public void onAgreementShowSuccess(List<Agreement> agreements) {
		delegateOnComplete();
	}

}
