/*
 * Queues funnel steps and sends diagnostic reports to the server, using tasks built on the
 * controller's HTTP service. trackFunnel marks a step UNSENT on the current user and starts a
 * synchronization. A single-permit semaphore lets only one loop run at a time. Each pass sends the
 * next unsent step, marks it SENT or INVALID, and reposts itself one second later. The loop
 * releases the permit when nothing is left to send or a send fails another way.
 */
package com.garbevan.api.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.User;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.tasks.IntrospectionReportTask;
import com.garbevan.api.tasks.TrackFunnelTask;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.http.message.BasicNameValuePair;

public class ReportManager {
	
	/**
	 * Maps a step name to the listener from the first trackFunnel call for that step; later calls
	 * for the same step keep that first listener.
	 */
	private HashMap<String, UserManagerListener> mTrackFunnelListener;
	
	/**
	 * Created lazily on the first synchronization and then reused, so every pass of the loop runs
	 * on the same looper.
	 */
	private Handler mHandler;
	private SynchronizeFunnelStepsRunnable mSynchronizeFunnelSteps = new SynchronizeFunnelStepsRunnable();
	/**
	 * Held while a synchronization loop is in flight. tryAcquire drops a second start instead of
	 * queueing it, and the permit is released only when the loop stops.
	 */
	private final Semaphore mTrackFunnelSemaphore = new Semaphore(1,true);
	
	public ReportManager() {
		mTrackFunnelListener = new HashMap<String, UserManagerListener>();
	}
	
	/**
	 * Returns null without sending when there is no active session. Otherwise it sends session,
	 * text and level, and returns what task.execute returns, cast to the task type.
	 */
	public IntrospectionReportTask sendReport(String text, String level, ReportManagerListener listener) {
		IntrospectionReportTask result = null;
		if (GarbevanCore.getInstance().hasActiveSession()) {
			HTTPService http = GarbevanController.getInstance().getHttpService();
			IntrospectionReportTask task = new IntrospectionReportTask(http, listener);
			List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
			parameters.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
			parameters.add(new BasicNameValuePair("text", text));
			parameters.add(new BasicNameValuePair("level", level));
			result = (IntrospectionReportTask) task.execute(parameters);
		} else {
			PNLog.w("doesn't have active session");
		}
		return result;
	}
	
	/**
	 * Returns false for a step already saved, and true otherwise, even when offline. An offline
	 * step stays UNSENT until synchronizeFunnelSteps runs while connected.
	 */
	public final boolean trackFunnel(String step, UserManagerListener listener) {
		GarbevanController controller = GarbevanController.getInstance();
		Context context = controller.getAppContext();
		User user = controller.getCurrentUser();
		// Skip steps that are already saved.
		if (user.hasSavedFunnelStep(context, step)) {
			PNLog.d(LogFilter.FUNNEL, step + " was already saved. ");
			return false;
		}
		
		if (!mTrackFunnelListener.containsKey(step)) {
			mTrackFunnelListener.put(step, listener);
		}
		
		// Save this funnel step.
		user.saveFunnelState(context, step, User.FunnelState.UNSENT);
		
		// Start a synchronization of funnel steps.
		synchronizeFunnelSteps();
		
		return true;
	}
	
	/**
	 * Start a synchronization of funnel steps.
	 */
	public final void synchronizeFunnelSteps() {
		GarbevanController controller = GarbevanController.getInstance();
		
		if (controller.isConnectedToNetwork()) {
			sendUnsentFunnelSteps();
		}
	}
	
	/**
	 * Example: track "a" then "b" quickly. "a" takes the permit and posts the runnable, and "b"
	 * fails tryAcquire. "b" still stays UNSENT, so the running loop sends it one second after "a"
	 * succeeds.
	 */
	private final synchronized void sendUnsentFunnelSteps() {
		PNLog.d(LogFilter.FUNNEL, "Start");
		
		if (mHandler == null) {
			// Without a main activity, use the current thread's looper.
			if (GarbevanController.getMainActivity() != null) {
				Looper looper = GarbevanController.getMainActivity().getMainLooper();
				mHandler= new Handler(looper);
			} else {
				mHandler = new Handler();
			}
		}
		
		if (mTrackFunnelSemaphore.tryAcquire()) {
			mHandler.post(mSynchronizeFunnelSteps);
		}
	}
	
	private final TrackFunnelTask sendFunnelStep(String step, UserManagerListener listener) {
		PNLog.d(LogFilter.FUNNEL, "Start");
		
		HTTPService http = GarbevanController.getInstance().getHttpService();
		// The listener here is the one built in the runnable; the caller's listener is reached
		// only through mTrackFunnelListener.
		TrackFunnelTask task = new TrackFunnelTask(http, step, listener);
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		parameters.add(new BasicNameValuePair("step", step));
		return (TrackFunnelTask) task.execute(parameters);
	}
	
	private class SynchronizeFunnelStepsRunnable implements Runnable {
		
		public void run() {
			GarbevanController controller = GarbevanController.getInstance();
			String funnel = controller.getCurrentUser().getUnsentFunnelStep(controller.getAppContext());
			// If funnel == null, there is no unsent funnel.
			if (funnel != null) {
				UserManagerListener listener = new NullUserManagerListener() {
					
					@Override
					public void onUserTrackFunnelSuccess(String step) {
						PNLog.d(LogFilter.FUNNEL, "Success " + step);
						// Save this step as sent.
						GarbevanController controller = GarbevanController.getInstance();
						// The step reported by the task is marked SENT, while the caller's
						// listener is looked up by the step this pass sent.
						controller.getCurrentUser().saveFunnelState(controller.getAppContext(), step, User.FunnelState.SENT);
						if (mTrackFunnelListener.containsKey(funnel)) {
							if (mTrackFunnelListener.get(funnel) != null) {
								mTrackFunnelListener.get(funnel).onUserTrackFunnelSuccess(funnel);
							}
						}
						// next step.
						mHandler.postDelayed(mSynchronizeFunnelSteps, 1000); // 1 second after
					}
					
					@Override
					public void onFailure(GarbevanError error) {
						PNLog.d(LogFilter.FUNNEL, "Fialure " + funnel);
						GarbevanController controller = GarbevanController.getInstance();
						// Only this exact message marks the step INVALID and keeps the loop going
						// with the permit held. Any other failure releases the permit and ends the
						// loop, leaving the step UNSENT for the next synchronization.
						if (error.message.equals("invalid parameter: step")) {
							// If you send a invalid step, save it as "invalid".
							PNLog.d(LogFilter.FUNNEL, "set invalid of funnel state.");
							controller.getCurrentUser().saveFunnelState(controller.getAppContext(), funnel, User.FunnelState.INVALID);
							// next step.
							mHandler.postDelayed(mSynchronizeFunnelSteps, 1000); // 1 second after
						} else {
							if (error != null) {
								PNLog.w("onFailure. " + error.getErrorMessage());
							}
							mTrackFunnelSemaphore.release();
						}
						if (mTrackFunnelListener.containsKey(funnel)) {
							if (mTrackFunnelListener.get(funnel) != null) {
								mTrackFunnelListener.get(funnel).onFailure(error);
							}
						}
					}
					
					@Override
					public void onException(Exception e) {
						PNLog.w("Exception " + funnel + ".");
						if (e != null && e.getMessage() != null) {
							PNLog.w("message "+e.getMessage());
						}
						// An exception also ends the loop and leaves the step's saved state
						// unchanged.
						mTrackFunnelSemaphore.release();
						if (mTrackFunnelListener.containsKey(funnel)) {
							if (mTrackFunnelListener.get(funnel) != null) {
								mTrackFunnelListener.get(funnel).onException(e);
							}
						}
					}
				};
				
				sendFunnelStep(funnel, listener);
			} else {
				// Nothing is left to send, so the loop stops and the next trackFunnel or
				// synchronizeFunnelSteps call can start a new one.
				mTrackFunnelSemaphore.release();
			}
		}
	}
}
