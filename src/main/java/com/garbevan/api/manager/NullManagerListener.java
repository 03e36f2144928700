package com.garbevan.api.manager;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.devel.PNLog;

/**
 * Base listener that ignores results. Failures go to the Garbevan listener, to a delegate, or to the
 * log, as chosen at construction.
 */
public class NullManagerListener implements ManagerListener {
	/**
	 * Only the boolean constructor can set this. The delegate constructor forces false, so the two
	 * routes never both apply.
	 */
	private final boolean isUsingToGarbevanListener;
	protected final ManagerListener delegate;
	public NullManagerListener(boolean _isUsingToGarbevanListener) {
		isUsingToGarbevanListener = _isUsingToGarbevanListener;
		delegate = null;
	}
	public NullManagerListener(ManagerListener delegate) {
		isUsingToGarbevanListener = false;
		this.delegate = delegate;
	}
	@Override
	public void onComplete() {
	}
	/**
	 * A delegate gets onFailure and then onComplete. The Garbevan listener gets onFailure only.
	 */
	@Override
	public void onFailure(GarbevanError error) {
		if(isUsingToGarbevanListener) {
			GarbevanController.getInstance().getGarbevanListener().onFailure(error);
		} else {
			if(delegate != null) {
				delegate.onFailure(error);
				delegate.onComplete();
			} else {
				PNLog.e(error.toString());
			}
		}
	}
	/**
	 * Unlike onFailure, a delegate gets no onComplete after an exception.
	 */
	@Override
	public void onException(Exception exn) {
		if(isUsingToGarbevanListener) {
			GarbevanController.getInstance().getGarbevanListener().onException(exn);
		} else {
			if(delegate != null) {
				delegate.onException(exn);
			} else {
				exn.printStackTrace();
			}
		}
	}
	/**
	 * Success path: reaches a delegate only. Nothing is sent on the Garbevan-listener route.
	 */
	protected final void delegateOnComplete() {
		if(delegate != null) {
			delegate.onComplete();
		}
	}
}
