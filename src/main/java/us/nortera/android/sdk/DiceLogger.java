/*
 * Forwards the SDK's log calls at debug, info, verbose, warning and error levels to
 * android.util.Log with the same tag and message.
 */
package us.nortera.android.sdk;

import android.util.Log;

/**
 * The SDK's log.
 */
public class DiceLogger {

	private DiceLogger() {
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void debug(String tag, String msg, Throwable t) {
		Log.d(tag, msg, t);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void verbose(String tag, String msg) {
		Log.v(tag, msg);
	}

	/**
	 * Both warn and warning log at warning level. Only warn also logs a throwable.
	 */
	public static void warn(String tag, String msg, Throwable t) {
		Log.w(tag, msg, t);
	}

	public static void warning(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
