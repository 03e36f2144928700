/*
 * Writes log lines to logcat with a header that names the calling file, line, class, method,
 * current user and thread, and forwards each written message to an optional listener. Info and
 * debug messages need an enabled LogFilter, while warnings and errors pass regardless of the
 * filter.
 */
package com.garbevan.devel;

import android.util.Log;

import com.garbevan.GarbevanController;
import com.garbevan.User;

/**
 * PNLog shows debug message with logcat.
 * Messages are shown if LogFilter is enabled; warnings and errors are always shown.
 */
public class PNLog {

	/**
	 * Shows usual messages.
	 * 
	 * @param filter
	 * @param message
	 */
	private static void show(LogFilter filter, String message, int level) {
		if (filter.IsEnabled() || level >= Log.WARN) {
			// Index 2 skips show itself and the public i/d/e/w wrapper, so the frame is the code
			// that asked to log. Reaching show by any other path would point at the wrong caller.
			StackTraceElement e = new Exception().getStackTrace()[2];
			
			StringBuffer buf = new StringBuffer();
			buf.append("[["); // separator
			if (e != null) {
				buf.append("FILE:" + e.getFileName() + ", ");
				buf.append("LINE:" + e.getLineNumber() + ", ");
				buf.append("CLASS:" + simplifyClassName(e.getClassName()) + "." + e.getMethodName() + ", ");
			}
			final GarbevanController pnController = GarbevanController.getInstance();
			// The user part is added only when both a controller and a current user exist.
			if (pnController != null && pnController.getCurrentUser() != null) {
				User user = pnController.getCurrentUser();
				buf.append("USER:" + user.getUsername() + ", ");
			}
			buf.append("THREAD:" + Thread.currentThread().getName()
					+ "@" + android.os.Process.myTid());
			buf.append("]]\n" + message); // separator
			
			Log.println(level, filter.toString(), buf.toString());
			// The listener gets only the message plus a newline, without the header.
			onWriteLog(message);
		}
	}
	public static void i(LogFilter filter, String message) {
		show(filter, message, Log.INFO);
	}
	
	public static void d(LogFilter filter, String message) {
		show(filter, message, Log.DEBUG);
	}
	
	public static void e(String message) {
		show(LogFilter.ERROR, message, Log.ERROR);
	}
	
	public static void e(Throwable tr) {
		show(LogFilter.ERROR, Log.getStackTraceString(tr), Log.ERROR);
	}
	
	public static void w(String message) {
		show(LogFilter.WARNING, message, Log.WARN);
	}
	
	private static String simplifyClassName(String className) {
		String[] names = className.split("\\.");
		return names[names.length - 1];
	}

	private static PNLogListener listener = null;
	public static void setListener(PNLogListener listener) {
		PNLog.listener = listener;
	}
	
	private static void onWriteLog(String message) {
		if (listener != null) listener.onWriteLog(message + "\n");
	}

}
