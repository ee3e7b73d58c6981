/*
 * Application class that starts a BugSense crash-reporting session at process start, but only when
 * Constants.IS_DEV is false.
 */
package nl.solmerel.getsurveyapp;

import android.app.Application;

import com.bugsense.trace.BugSenseHandler;

import nl.solmerel.getsurveyapp.common.Constants;

public class SurveyApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		if (!Constants.IS_DEV) 
			BugSenseHandler.initAndStartSession(getApplicationContext(), "YOUR_BUGSENSE_API_KEY");
	}
}
