/*
 * Keeps a line-based TCP connection in which each line is closed by a single zero byte. A reader
 * thread opens the socket, splits incoming bytes into lines and, once the streams exist, starts a
 * writer that runs on the Handler's thread and drains two send queues under a rate limit. Every
 * subclass callback and every change to shutdown state goes through InvokeKnock.call, so they all
 * run on the Handler's thread. The close latch holds the reader until the streams are ready and
 * both socket sides are shut, and only then is the socket closed and onDisconnect reported.
 */
package com.garbevan.api.networklmpl.tcp.lib;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public abstract class
SocketManager {
	/**
	 * A one-element byte array holds zero by default, which is the same value the reader splits
	 * on.
	 */
	public final static byte DELIMITER[] = new byte[1];
	
    /**
     * Three count-downs: one when the streams are ready, one when input is shut down and one when
     * output is shut down.
     */
    protected CountDownLatch mCloseWait = new CountDownLatch(3);
	protected String mRemoteHost;
	protected int mRemotePort;
	protected String mCharset;
	protected Handler mHandler;
	protected Thread mThread;
	protected Socket mSocket;
	protected String mDisconnectReason;
	protected OutputStream mOutputStream;
	/**
	 * Set by a call with neither shutdown flag; once both queues are empty, the writer then shuts
	 * the output side.
	 */
	protected boolean mOutputCloseGraceful = false;
	protected long timePreCall;
	/**
	 * Milliseconds the writer must still wait before it may send another line; it shrinks by the
	 * time elapsed between writer runs.
	 */
	protected long timePenaltyLeft;
	
	protected ConcurrentLinkedQueue<byte[]> mSendQ1 = new ConcurrentLinkedQueue<byte[]>();
	protected ConcurrentLinkedQueue<byte[]> mSendQ2 = new ConcurrentLinkedQueue<byte[]>();
	
	/**
	 * Runs on the Handler's thread; the reason is stored only the first time, so the earliest
	 * cause is the one onDisconnect receives.
	 */
	protected void
	setDisconnectReason(final boolean bShutdownInput, final boolean bShutdownOutput, final String reason) {
		InvokeKnock.call(this.mHandler, new Runnable() {
			@Override
			public void
			run() {
				if (mDisconnectReason == null) {
					mDisconnectReason = reason;
				}
				// Each side counts the latch down only while it is not yet shut, which keeps the
				// latch from being counted down twice for the same side.
				if (bShutdownInput && ! mSocket.isInputShutdown()) {
					try {
						mSocket.shutdownInput();
					} catch(Throwable e) {
					}
					mCloseWait.countDown();
				}
				if (bShutdownOutput && ! mSocket.isOutputShutdown()) {
					try {
						mSocket.shutdownOutput();
					} catch(Throwable e) {
					}
					mCloseWait.countDown();
				}
				if (! bShutdownInput && ! bShutdownOutput) {
					mOutputCloseGraceful = true;
				}
			}
		});
	}
	
	/**
	 * Only records the settings and starts the reader thread; it always returns true, and
	 * connection failures come back later through onError.
	 */
	public boolean
	start(Looper looper, String thread_name, String host, int port, String charset) {
		this.mRemoteHost = host;
		this.mRemotePort = port;
		this.mCharset = charset;
		this.mHandler = new Handler(looper);
		this.mThread = new Thread(this.mReader, thread_name);
		this.mThread.start();
		return (true);
	}
	public void
	stop(String reason) {
		// Shuts both socket sides and interrupts the reader; it does nothing once the reader
		// thread has terminated.
		if (this.isAlive()) {
			this.setDisconnectReason(true, true, reason);
            this.mThread.interrupt();
		}
	}
	public boolean
	isAlive() {
		return ((this.mThread != null && this.mThread.getState() != Thread.State.TERMINATED));
	}
	
	/**
	 * bPrior selects the queue the writer empties first; if encoding fails, the line is dropped
	 * and the exception goes to onError.
	 */
	public void
	sendLine(boolean bPrior, String line) {
		try {
			(bPrior ? this.mSendQ1 : this.mSendQ2).add(line.getBytes(this.mCharset));
		} catch(final Throwable e) {
			InvokeKnock.call(this.mHandler, new Runnable() {
				@Override
				public void
				run() {
					onError(e);
				}
			});
		}
	}
	
	protected abstract void
	onRecvLine(String line);
	protected abstract void
	onError(Throwable e);
	protected abstract void
	onConnect();
	protected abstract void
	onDisconnect(String reason);
	
	/**
	 * Sends queued lines and reposts itself every 300 ms until the output side is shut, an error
	 * occurs or the reader removes it.
	 */
	protected Runnable mWriter = new Runnable() {

		@Override
		public void
		run() {
			try {
				if (! mSocket.isOutputShutdown()) {
					long now = SystemClock.uptimeMillis();
					long delta = now - timePreCall;
					timePreCall = now;
					
					// The first run measures from a zero timestamp, so any penalty is simply
					// cleared.
					if (delta > 0) {
						timePenaltyLeft = timePenaltyLeft - delta;
						if (timePenaltyLeft < 0) {
							timePenaltyLeft = 0;
						}
					}
					
					int nWrite = 0;
					while(true) {
						byte line[];
						
						if (! mSendQ1.isEmpty()) {
							// With no penalty left, one line is written; its penalty then stops
							// the loop on the next pass, so each run normally sends at most one
							// line.
							if (timePenaltyLeft > 0)
								break;
							line = mSendQ1.poll();
						} else if (! mSendQ2.isEmpty()) {
							if (timePenaltyLeft > 0)
								break;
							line = mSendQ2.poll();
						} else if (mOutputCloseGraceful) {
							// queues drained: close the output side and stop rescheduling
							setDisconnectReason(false, true, null);
							return;
						} else {
							break;
						}
						mOutputStream.write(line);
						mOutputStream.write(DELIMITER);
						mOutputStream.flush();
						
						nWrite++;
						
						// The penalty is about 45 bytes per second plus one second per line; a
						// 90-byte line adds 90*1000/45 + 1000 = 3000 ms.
						timePenaltyLeft = timePenaltyLeft + (line.length * 1000 / 45 + 1000);
					}
					mHandler.postDelayed(mWriter, 300);
				}
			} catch(final Throwable e) {
				setDisconnectReason(true, true, e.getMessage());
				InvokeKnock.call(mHandler, new Runnable() {
					@Override
					public void
					run() {
						onError(e);
					}
				});
			}
		}
		
	};
	
	/**
	 * Runs on its own thread: it connects, reads until a disconnect reason is set or input ends,
	 * then waits on the close latch before closing the socket.
	 */
	protected Runnable mReader = new Runnable() {
		@Override
		public void
		run() {
			try {
				mSocket = new Socket(mRemoteHost, mRemotePort);
				try {
					InputStream in = mSocket.getInputStream();
	
					mOutputStream = new BufferedOutputStream(mSocket.getOutputStream());
					// This first count-down needs two more, one from shutting each socket side,
					// before the await below returns.
					mCloseWait.countDown();
					
					InvokeKnock.call(mHandler, new Runnable() {
						@Override
						public void
						run() {
							onConnect();
						}
					});
					
	                // The writer is started only after the output stream exists, because it writes
	                // to that stream.
	                mHandler.post(mWriter);
	                
	                int buf_size = 1024 * 4;
	                int buf_used = 0;
	                byte buf[] = new byte[buf_size];
	                byte buf2[] = new byte[buf_size];
	                
	                while (mDisconnectReason == null) {
	                    // If 4096 bytes arrive without a zero byte, the connection is dropped
	                    // instead of the buffer growing.
	                    if (buf_used >= buf_size) {
	                        setDisconnectReason(true, true, "too long line received.");
	                        break;
	                    }
	                    // With nothing available, ask for one byte so the read blocks; otherwise
	                    // read what is available, capped at the free space.
	                    int delta = in.available();
	                    if (delta <= 0) {
	                        delta = 1;
	                    } else if (delta > buf_size - buf_used) {
	                    	delta = buf_size - buf_used;
	                    }
	                    delta = in.read(buf, buf_used, delta);
	                    if (delta == -1) {
	                    	// On end of input, shut the input side and then mark a graceful close,
	                    	// so the writer sends what is queued before it shuts output and
	                    	// releases the latch.
	                    	setDisconnectReason(true, false, "end of input stream.");
	                    	setDisconnectReason(false, false, null);
	                        break;
	                    }
	                    
	                    int line_start = 0;
	                    int buf_used_pre = buf_used;
	                    buf_used += delta;
	                    
	                    // Only the new bytes are scanned, so an unterminated part kept from an
	                    // earlier read is not checked twice.
	                    for (int i=buf_used_pre; i<buf_used; i++) {
	                        if (buf[i] == 0) {
	                            // Two delimiters in a row make an empty line, and it is skipped.
	                            if (i-line_start > 0) {
	                            	final byte fBuffer[] = buf;
	                            	final int fStart = line_start;
	                            	final int fLength = i - line_start;
	                            	
	                            	// The call waits until the line has been built, so the buffer
	                            	// cannot be overwritten before it is read; for example,
	                            	// reading "ab\0cd" delivers "ab" and leaves "cd" as the
	                            	// unterminated rest.
	                            	InvokeKnock.call(mHandler, new Runnable() {
										@Override
										public void
										run() {
											try {
												String line = new String(fBuffer, fStart, fLength, mCharset);
		                                	onRecvLine(line);
											} catch (UnsupportedEncodingException e) {
												onError(e);
											}
										}
	                                });
	                            }
	                            line_start = i + 1;
	                        }
	                    }
	                    
	                    // In that example line_start is 3 and buf_used is 5, so 2 bytes carry over
	                    // to the next read.
	                    int new_used = buf_used - line_start;
	                    
	                    if (new_used > 0) {
	                    	// move the unterminated rest to the front of the other buffer and swap
	                    	System.arraycopy(buf, line_start, buf2, 0, new_used);
	                    	byte tmp[] = buf;
	                    	buf = buf2;
	                    	buf2 = tmp;
	                    }
	                    buf_used = new_used;
	                }
	                
	                // Blocks until both socket sides have been shut through setDisconnectReason.
	                mCloseWait.await();
				} catch (final Throwable e1) {
					setDisconnectReason(true, true, e1.getMessage());
					InvokeKnock.call(mHandler, new Runnable() {
						@Override
						public void
						run() {
							onError(e1);
						}
					});
				} finally {
					// Stops any writer post still pending before the socket is closed.
					mHandler.removeCallbacks(mWriter);
					
					try {
						mSocket.close();
					} catch(Throwable e) {
						;
					}
					
	                InvokeKnock.call(mHandler, new Runnable() {
						@Override
						public void
						run() {
							onDisconnect(mDisconnectReason);
						}
	                });
				}
				
				mSocket = null;
			} catch (final Throwable e1) {
				InvokeKnock.call(mHandler, new Runnable() {
					@Override
					public void
					run() {
						onError(e1);
					}
				});
			}
		}
	};
}
