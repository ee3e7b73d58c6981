/*
 * A text view that sets the OpenSans Light font from the app's assets whenever it is built in
 * code.
 */
package nl.solmerel.getsurveyapp.common;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * A TextView in the app's light font.
 */
public class SurveyAppTextView extends TextView {

	public SurveyAppTextView(Context context) {
		super(context);
		// Each new view loads the font file from assets again.
		setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Light.ttf"));
	}
}
