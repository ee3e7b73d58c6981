/*
 * Base activity for the app's screens: onCreate hides the action-bar home icon and sets mContext
 * and mUtils for subclasses to use after their super.onCreate call, and onResume re-tiles the
 * background into the content_root_view view.
 */
package nl.solmerel.getsurveyapp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import nl.solmerel.getsurveyapp.common.Utils;

public class SurveyAppFragmentActivity extends FragmentActivity {
    private static final String TAG = SurveyAppFragmentActivity.class
	    .getSimpleName();

    protected Context mContext;

    protected Utils mUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// getActionBar returns null when the theme has no action bar, so every subclass needs a theme
	// that provides one.
	getActionBar().setDisplayShowHomeEnabled(false);
	mContext = this;
	mUtils = new Utils(mContext);
    }

    @Override
    protected void onResume() {
	super.onResume();
	tileBackground();

    }

    /**
     * Tiles the background image every time the activity resumes.
     */
    private void tileBackground() {
	Utils.tileBackground(mContext, R.id.content_root_view,
		R.drawable.background);
    }

}
