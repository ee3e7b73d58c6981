/*
 * Base fragment that keeps the attaching activity as mContext and builds a Utils for it in
 * onAttach, so subclasses can use both after attachment.
 */
package nl.solmerel.getsurveyapp;

import android.app.Activity;
import android.support.v4.app.Fragment;

import nl.solmerel.getsurveyapp.common.Utils;

public class SurveyAppFragment extends Fragment {
	protected Activity mContext;
	protected Utils mUtils; 
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mContext = activity;
		this.mUtils = new Utils(mContext);
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	}
}
