/*
 * Declares the JNI entry points of the native plugins library: symlink creation, MAC and local
 * address lookup, and a small datagram socket API addressed by integer socket IDs. Loading happens
 * once in the static initializer, where initialize loads the library and sets isAvailable.
 * NativeInitialize then runs, and a false result makes class initialization throw.
 */
package com.garbevan.api.jni;

import com.garbevan.api.jni.socket.NativePacketStructure;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

/**
 * Native class to proxy various native calls to libplugins.so
 */
public class Native {
	
	private static final String NATIVELIBRARY = "plugins";
	public static boolean isAvailable = false;
	
	public static native int CreateSymLinkJNI(String srcPath, String desPath);
	public static native String UDPSendAndRecvTest();
	public static native String GetMacAddress();
	public static native String GetLocalAddress(int sockID);
	public static native int GetLocalPort(int sockID);
	public static native int OpenDatagramSocket();
	public static native int Bind(byte[] bindAddress, int port, int sockID);
	public static native int SendTo(int ttl, byte[] targetAddress, int port, byte[] data, int length, int sockID);
	public static native int RecvFrom(NativePacketStructure ret, int sockID);
	public static native int Close(int sockID);
	public static native boolean NativeInitialize();
	
	/**
	 * Synchronized and guarded by isAvailable, so calls after a successful load do nothing, while
	 * a failed load is logged, leaves isAvailable false and is tried again on the next call.
	 */
	public static synchronized void initialize() {
		if (!isAvailable) {
			String arch = System.getProperty("os.arch");
			PNLog.i(LogFilter.UDP, "CPU Architecture is " + arch);

			try {
				System.loadLibrary(NATIVELIBRARY);
				isAvailable = true;
			} catch (Throwable th) {
				PNLog.e(th.toString());
				PNLog.e("Could not load library. Invalid CPU architecture.");
			}
			PNLog.i(LogFilter.UDP, "Load native library : " + NATIVELIBRARY);
		}
	}
	
	static {
		// NativeInitialize is only called when the library loaded; otherwise isAvailable stays
		// false.
		initialize();
		if (isAvailable && !NativeInitialize()) {
			throw new RuntimeException("native init failed");
		}
	}
}
