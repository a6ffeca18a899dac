/*
 * Static wrappers over android.util.Log that prefix each message with the current thread's name in
 * brackets and a marker character, which differs between debug, framework (info) and error output.
 * The tag is either a given string or the given class's simple name.
 */
package com.belbevo.Framework;

import android.util.Log;

public class LogManager {
	static public boolean SHOW_DEBUG_LOG = true;
	static public boolean SHOW_FRAMEWORK_LOG = true;

	public static void Debug(Class<?> c, String _log) {
		Log.d(c.getSimpleName(),
				String.format("[%s] \u2589%s",
						Thread.currentThread().getName(), _log));
	}

	public static void Debug(String sTag, String _log) {
		Log.d(sTag, String.format("[%s] \u2589%s",
				Thread.currentThread().getName(), _log));
	}

	public static void FrameworkLog(Class<?> c, String _log) {
		Log.i(c.getSimpleName(),
				String.format("[%s] \u25ce%s",
						Thread.currentThread().getName(), _log));
	}

	public static void ErrorLog(Class<?> c, String _log) {
		Log.e(c.getSimpleName(),
				String.format("[%s] \u203b %s",
						Thread.currentThread().getName(), _log));
	}

	public static void ErrorLog(String sTag, String _log) {
		Log.e(sTag,
				String.format("[%s] \u203b %s",
						Thread.currentThread().getName(), _log));
	}
}
