/*
 * Wraps Android's Log for debug and error messages under a tag, gated by isEnabled, which returns
 * false, so nothing is written. The one-argument forms prefix the message with the caller's class,
 * method and line, read from the current stack trace.
 */
package com.dravatro.kingscanner.util;

import android.util.Log;

public class Logger {

	public static void debug(String message) {
		// The prefix is built before the enabled check runs, so the stack is walked on each call
		// even while logging is off.
		Logger.debug("KFN", Logger.formatMessage(message), null);
	}

	public static void debug(String tag, String message,
			Throwable throwable) {
		if (!Logger.isEnabled()) {
			return;
		}

		if (throwable != null) {
			Log.d(tag, message, throwable);
		} else {
			Log.d(tag, message);
		}
	}

	private static boolean isEnabled() {
		return false;
	}

	// Stack frame 5 is the code that called the public logging method
	private static String callerClassName() {
		// Keeps only the simple name, e.g. "com.dravatro.Foo" becomes "Foo".
		return Thread.currentThread()
				.getStackTrace()[5]
				.getClassName()
				.substring(
						Thread.currentThread().getStackTrace()[5]
								.getClassName().lastIndexOf('.') + 1);
	}

	public static void error(String message) {
		Logger.error("KFN", Logger.formatMessage(message), null);
	}

	public static void error(String tag, String message,
			Throwable throwable) {
		if (!Logger.isEnabled()) {
			return;
		}
		if (throwable != null) {
			Log.e(tag, message, throwable);
		} else {
			Log.e(tag, message);
		}
	}

	private static String callerMethodName() {
		return Thread.currentThread().getStackTrace()[5]
				.getMethodName();
	}

	private static String formatMessage(String message) {
		return new StringBuilder()
				.append("[")
				.append(Logger.callerClassName())
				.append("]")
				.append(Logger.callerMethodName())
				.append("(")
				.append(Logger.callerLineNumber())
				.append(") ")
				.append(message).toString();
	}

	/**
	 * Like the class and method helpers, it depends on being reached only through formatMessage
	 * from a one-argument public method; any other call depth would read the wrong frame.
	 */
	private static int callerLineNumber() {
		return Thread.currentThread().getStackTrace()[5]
				.getLineNumber();
	}
}
