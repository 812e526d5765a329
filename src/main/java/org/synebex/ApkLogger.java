/*
 * Writes a throwable's stack trace to the Android log under the tag given at construction, and
 * drops any call whose priority is below the level.
 */
package org.synebex;

import android.util.Log;

/**
 * A logger with a tag and a minimum priority, writing through android.util.Log.
 */
public class ApkLogger {

	private final String tag;
	/**
	 * The lowest priority written (Log.VERBOSE 2 ... Log.ERROR 6).
	 */
	private final int level;

	public ApkLogger(String tag, int level) {
		this.tag = tag;
		this.level = level;
	}

	/**
	 * Writes the throwable, naming the source class, when the priority is at least the level.
	 */
	public void log(int priority, Throwable e, Class<?> source) {
		// Example: with level Log.WARN (5), a Log.INFO (4) call writes nothing and a Log.ERROR (6)
		// call writes.
		if (priority >= level) {
			Log.println(priority, tag, source.getName() + ": " + Log.getStackTraceString(e));
		}
	}
}
