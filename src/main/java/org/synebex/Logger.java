/*
 * Writes debug and error lines to the Android log. The forms that take a class use that class's
 * simple name as the tag, and the message-only form uses the fixed TAG.
 */
package org.synebex;

import android.util.Log;

/**
 * Static logging through android.util.Log, tagged with the calling class.
 */
public class Logger {

	public final static String TAG = "synebex";

	public static void debug(Class<?> source, String message) {
		Log.d(source.getSimpleName(), message);
	}

	public static void error(Class<?> source, String message) {
		Log.e(source.getSimpleName(), message);
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}
}
