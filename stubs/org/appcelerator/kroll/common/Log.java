// Stand-in for the JavaScript app runtime that loads the module (no registry serves it), over the
// real Rhino engine: only what the module and the example call.
package org.appcelerator.kroll.common;

/** The runtime's log, onto the Android log. */
public class Log {
	public static void d(String tag, String message) {
		android.util.Log.d(tag, message);
	}

	public static void e(String tag, String message) {
		android.util.Log.e(tag, message);
	}
}
