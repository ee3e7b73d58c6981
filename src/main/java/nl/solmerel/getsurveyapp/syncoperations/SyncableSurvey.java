/*
 * Holds a survey's name and time as strings, set once in the constructor and read through getters,
 * with no setters.
 */
package nl.solmerel.getsurveyapp.syncoperations;

public class SyncableSurvey {

	private static final String TAG = SyncableSurvey.class.getSimpleName();
	private String mSurveyName;
	private String mSurveyTime;

	public SyncableSurvey(String surveyName, String surveyTime) {
		mSurveyName = surveyName;
		mSurveyTime = surveyTime;
	}

	public String getSurveyName() {
		return mSurveyName;
	}
	
	public String getSurveyTime() {
		return mSurveyTime;
	}
	
}
