/*
 * Stand-in for the DebugLog library, which no registry serves: the calls the app makes, each
 * written to android.util.Log under the calling class's name.
 */
package com.mustafaferhan.debuglog;

import android.util.Log;

public class DebugLog {

	public static void v(String message) {
		Log.v(caller(), message);
	}

	public static void i(String message) {
		Log.i(caller(), message);
	}

	public static void w(String message) {
		Log.w(caller(), message);
	}

	private static String caller() {
		String className = new Throwable().getStackTrace()[2].getClassName();
		return className.substring(className.lastIndexOf('.') + 1);
	}
}
