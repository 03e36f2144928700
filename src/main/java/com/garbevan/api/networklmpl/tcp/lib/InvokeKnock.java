/*
 * Runs a callback on a Handler's thread and blocks the caller until it has finished. The static
 * call method either runs the callback inline or posts an InvokeKnock whose run method releases a
 * one-count latch that the calling thread waits on.
 */
package com.garbevan.api.networklmpl.tcp.lib;

import android.os.Handler;
import android.os.Looper;

import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.concurrent.CountDownLatch;

public class InvokeKnock implements Runnable {
	private Runnable mCallback;
	private CountDownLatch mCount;
	
	private 
	InvokeKnock() {
	}
	
	@Override
	public void
	run() {
		try {
			this.mCallback.run();
		} catch(Throwable e) { PNLog.e(e); }
		
		// The count-down comes after the catch, so a callback that throws still releases the
		// waiting caller.
		this.mCount.countDown();
	}
	
	public static void
	call(Handler h, Runnable callback) {
		// Already on the Handler's thread, the callback must run inline, because posting and then
		// waiting would block the very looper that has to run the post.
		if (Looper.myLooper() == h.getLooper()) {
			try {
				callback.run();
			} catch(Throwable e) { PNLog.e(e); }
		} else {
			InvokeKnock iw = new InvokeKnock();
			
			iw.mCallback = callback;
			iw.mCount = new CountDownLatch(1);
			
			h.post(iw);
			
			try {
				iw.mCount.await();
			} catch(InterruptedException e) {
				PNLog.d(LogFilter.TCP, "calling thread is interrupted while waiting.");
				// An interrupted caller returns before the callback has run, and the posted
				// callback may still run later; the interrupt flag is restored for the caller to
				// see.
				Thread.currentThread().interrupt();
			}
		}
	}
}
