/*
 * Keeps a single shared TCP back channel. open starts a worker HandlerThread and a numbered
 * TCPSocket, then posts the socket start, each send and the stop onto that thread, so socket work
 * runs there in order. Observers are registered under string keys, each with a Handler for the
 * thread that registered it, and the socket's connect, line, disconnect and error callbacks reach
 * every observer by posting onto those handlers. Each open bumps a static counter, and callbacks
 * from any socket whose number is not the current counter are dropped, so only the most recently
 * opened socket reaches observers.
 */
package com.garbevan.api.networklmpl.tcp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.garbevan.api.networklmpl.tcp.lib.SocketManager;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.HashMap;

public class TCPBackChannel implements TCPConnection{

	private static final String THREADNAME = "backchannel";
	private static TCPBackChannel backchannel;
	private SocketManager socket;
	/**
	 * Incremented by each open, and the newest TCPSocket carries the same number, which its
	 * callbacks compare against. E.g. after two opens this is 2, so events from socket 1 are
	 * dropped.
	 */
	private static int SocketCounter = 0;
	private Looper workerthread;
	private Handler handler;
	/**
	 * Keyed by registration key, so registering a second listener under an existing key replaces
	 * the first. It is changed only in static synchronized methods, which lock
	 * TCPBackChannel.class, the same lock the socket callbacks hold while iterating it.
	 */
	private HashMap<String,BackChannelStructure> observers = new HashMap<String, BackChannelStructure>();
	private String host;
	private int port;
	/**
	 * Pairs a listener with the Handler of the thread that registered it, so that listener's
	 * callbacks run on that thread.
	 */
	static class BackChannelStructure{
		public TCPBackChannelListener listener;
		public Handler handler;
	}
	
	private TCPBackChannel(){}
	
	public synchronized static TCPBackChannel getInstance(){
		if(backchannel==null)backchannel = new TCPBackChannel();
		return backchannel;
	}
	
	public synchronized static void registerObserver(String registerKey,TCPBackChannelListener listener){
		BackChannelStructure bcs = new BackChannelStructure();
		bcs.listener = listener;
		// Binds to the calling thread's Looper, so the caller must be on a thread that has one;
		// every callback for this listener is posted back to it.
		bcs.handler = new Handler(Looper.myLooper());
		getInstance().observers.put(registerKey, bcs);
	}
	
	public synchronized static TCPBackChannelListener getObserver(String key){
		BackChannelStructure bcs = getInstance().observers.get(key);
		return bcs==null?null:bcs.listener;
	}
	
	public synchronized static void removeAllObservers(){
		getInstance().observers.clear();
	}

	public synchronized static void removeObserver(String key){
		getInstance().observers.remove(key);
	}

	/**
	 * Opens a TCP connection to the specified host
	 * @param host Hostname or IP Address to connect to
	 * @param port Port number to connect to
	 */
	public synchronized static void open(final String host,final int port){
		PNLog.i(LogFilter.TCP, "Open TCP connection.");
		final TCPBackChannel backchannel = getInstance();
		// The second argument is the thread priority; the thread is started before getLooper is
		// read below, since the looper exists only once the thread runs.
		final HandlerThread thread = new HandlerThread(THREADNAME,5);
		thread.start();
		// Pre-increment gives the new socket the counter value it will be compared with, which
		// makes every earlier socket stale at once.
		backchannel.socket = new TCPSocket(++SocketCounter);
		backchannel.workerthread = thread.getLooper();
		Handler handler = new Handler(backchannel.workerthread);
		backchannel.handler = handler;
		backchannel.host = host;
		backchannel.port = port;
		// Starting the socket is posted to the worker thread instead of running inside this
		// synchronized method; a failed start is only logged.
		handler.post(new Runnable(){
			@Override
			public void run() {
				try {
					backchannel.socket.start(backchannel.workerthread,THREADNAME,host,port,"UTF8");
				} catch (Exception e) {
					PNLog.e("Failed to open TCP socket. ("+e+")");
				}
			}});
	}

	/**
	 * disconnect from backchannel
	 */
	public synchronized static void disconnect(){
		PNLog.i(LogFilter.TCP, "Disconnect TCP connection.");
		final TCPBackChannel backchannel = getInstance();
		// handler is set only by open, so before the first open this does nothing.
		if(backchannel.handler!=null){
			// Posted behind any sends already queued on the worker thread, so those run before the
			// socket is stopped.
			backchannel.handler.post(new Runnable(){
				@Override
				public void run() {
					try {
						PNLog.i(LogFilter.TCP, "Stop TCP socket.");
						backchannel.socket.stop("Called disconnect method.");
					} catch (Throwable e) {
						PNLog.e("Failed to close TCP socket. ("+e+")");
					}
				}});
		}
	}
	
	/* ***************************************************************************
	 *
	 * Basic Method
	 */
	public synchronized String getAddress(){
		return this.host;
	}

	public synchronized int getPort(){
		return this.port;
	}
	
	/**
	 * Needs a prior open, which sets handler; lines are written on the worker thread in the order
	 * they were posted.
	 */
	public synchronized void sendMessage(final String message){
		PNLog.i(LogFilter.TCP, "Send message : "+message);
		this.handler.post(new Runnable(){
			@Override
			public void run() {
				TCPBackChannel.this.socket.sendLine(true,message);
			}});
	}

	/**
	 * Delegates to the static disconnect, so it stops whichever socket the singleton currently
	 * holds.
	 */
	public synchronized void close(){
		PNLog.i(LogFilter.TCP, "Close TCP connection.");
		TCPBackChannel.disconnect();
	}

	/* ***************************************************************************
	 * 
	 * TCPSocket Definition.
	 */
	static class TCPSocket extends SocketManager{
		/**
		 * Compared with SocketCounter in each callback; only the socket from the latest open
		 * forwards events.
		 */
		int availableSocketNumber = 0;

		TCPSocket(int num){
			this.availableSocketNumber = num;
		}
		
		@Override
		protected synchronized void onError(final Throwable throwable) {
			// Errors from stale sockets are dropped silently; an InterruptedException is not
			// logged but still reaches observers.
			if(SocketCounter == this.availableSocketNumber){
				if(!(throwable instanceof InterruptedException)){
					PNLog.e(throwable);
				}
				// Takes the class lock that registerObserver and the remove methods hold, so the
				// observer map cannot change while it is iterated.
				synchronized(TCPBackChannel.class){
				for(final BackChannelStructure bcl : TCPBackChannel.getInstance().observers.values()){
					final TCPBackChannelListener listener = bcl.listener;
					bcl.handler.post(new Runnable(){
						@Override
						public void run() {
							// Catching here keeps one listener's exception from escaping into its
							// thread's message loop.
							try{
								listener.onError(throwable.getMessage());
							}catch(Throwable e){
								PNLog.e(e);
							}
						}});
				}
				}
			}
		}

		@Override
		protected synchronized void onConnect() {
			if(SocketCounter == this.availableSocketNumber){
				PNLog.i(LogFilter.TCP, "TCP connection is opened.");
				synchronized(TCPBackChannel.class){
				for(final BackChannelStructure bcl : TCPBackChannel.getInstance().observers.values()){
					final TCPBackChannelListener listener = bcl.listener;
					bcl.handler.post(new Runnable(){
						@Override
						public void run() {
							try{
								// Listeners receive the singleton as their connection, through
								// which they can call sendMessage.
								listener.onConnect(TCPBackChannel.getInstance());
							}catch(Throwable e){
								PNLog.e(e);
							}
						}});
				}
				}
			}
		}

		@Override
		protected synchronized void onDisconnect(final String reason) {
			if(SocketCounter == this.availableSocketNumber){
				PNLog.i(LogFilter.TCP, "TCP connection is closed. "+reason);
				synchronized(TCPBackChannel.class){
				for(final BackChannelStructure bcl : TCPBackChannel.getInstance().observers.values()){
					final TCPBackChannelListener listener = bcl.listener;
					bcl.handler.post(new Runnable(){
						@Override
						public void run() {
							try{
								listener.onDisconnect(reason);
							}catch(Throwable e){
								PNLog.e(e);
							}
						}});
				}
				}
			}
		}

		@Override
		protected synchronized void onRecvLine(final String line) {
			if(SocketCounter == this.availableSocketNumber){
				PNLog.i(LogFilter.TCP, "Receive message : "+line);
				synchronized(TCPBackChannel.class){
				PNLog.i(LogFilter.TCP,"Keys : "+TCPBackChannel.getInstance().observers.keySet().toString());
				for(final BackChannelStructure bcl : TCPBackChannel.getInstance().observers.values()){
					final TCPBackChannelListener listener = bcl.listener;
					bcl.handler.post(new Runnable(){
						@Override
						public void run() {
							try{
								listener.onReceive(line,TCPBackChannel.getInstance());
							}catch(Throwable e){
								PNLog.e(e);
							}
						}});
				}
				}
			}
		}
	}
}
