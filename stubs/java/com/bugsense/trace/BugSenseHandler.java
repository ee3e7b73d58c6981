/*
 * Plain stand-in for the BugSense crash-reporting service, which can't be had here: starting a
 * session only notes it in the log and reports nothing.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i("BugSenseHandler", "crash reporting stand-in: no session is started");
	}
}
