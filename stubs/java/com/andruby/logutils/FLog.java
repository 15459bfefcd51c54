/*
 * Stand-in for the logging library com.andruby.logutils (not served by any registry), written from
 * the app's calls: printf-style logging to android.util.Log while debug is on, entries handed to a
 * FileLogger when one is set, and a crash handler that logs uncaught exceptions.
 */
package com.andruby.logutils;

import android.content.Context;
import android.util.Log;

public class FLog {

	private static boolean sDebug;
	private static FileLogger sFileLogger;

	public static void setDebugEnable(boolean enable) {
		sDebug = enable;
	}

	public static void setFileLogger(FileLogger logger) {
		sFileLogger = logger;
	}

	/** Logs an uncaught exception, then hands it on to the handler that was installed before. */
	public static void initCrashHandler(Context context) {
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				e("CrashHandler", ex, "uncaught exception in thread %s", thread.getName());
				if (previous != null) {
					previous.uncaughtException(thread, ex);
				}
			}
		});
	}

	public static void v(String tag, String format, Object... args) {
		log(FLogLevel.V, Log.VERBOSE, tag, null, format, args);
	}

	public static void d(String tag, String format, Object... args) {
		log(FLogLevel.D, Log.DEBUG, tag, null, format, args);
	}

	public static void i(String tag, String format, Object... args) {
		log(FLogLevel.I, Log.INFO, tag, null, format, args);
	}

	public static void w(String tag, String format, Object... args) {
		log(FLogLevel.W, Log.WARN, tag, null, format, args);
	}

	/** A Throwable given as the last argument, as in e(tag, "[method]", e), is logged with its trace. */
	public static void e(String tag, String format, Object... args) {
		log(FLogLevel.E, Log.ERROR, tag, null, format, args);
	}

	public static void e(String tag, Throwable tr, String format, Object... args) {
		log(FLogLevel.E, Log.ERROR, tag, tr, format, args);
	}

	private static void log(FLogLevel level, int priority, String tag, Throwable tr, String format, Object[] args) {
		if (tr == null && args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
			tr = (Throwable) args[args.length - 1];
		}
		String msg = format(format, args);
		if (sDebug) {
			Log.println(priority, tag, tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr));
		}
		FileLogger fileLogger = sFileLogger;
		if (fileLogger != null) {
			fileLogger.write(level, tag, msg, tr);
		}
	}

	/** A format that does not fit its arguments is logged as it stands, never thrown. */
	static String format(String format, Object[] args) {
		if (format == null) {
			return "null";
		}
		if (args == null || args.length == 0) {
			return format;
		}
		try {
			return String.format(format, args);
		} catch (RuntimeException ex) {
			return format;
		}
	}
}
