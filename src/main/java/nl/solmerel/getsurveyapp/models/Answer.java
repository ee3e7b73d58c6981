/*
 * Holds one answer given in a survey as strings: the answer text, the survey's id and name, and
 * the location and time it was recorded. Only the answer text can be changed after construction.
 */
package nl.solmerel.getsurveyapp.models;

public class Answer {

    private static final String TAG = Answer.class.getSimpleName();

    private String mSurveyName;
    private String mAnswer;
    private String mQuesType;
    private String mLocation;
    private String mSurveyTime;
    private String mSurveyId;

    /**
     * Arguments come in the order id, answer, location, time, survey name.
     */
    public Answer(String surveyId, String answer, String location, String time, String surveyName) {
        mSurveyId = surveyId;
        mAnswer = answer;
        mLocation = location;
        mSurveyTime = time;
        mSurveyName = surveyName;
    }

    public String getSurveyId() {
        return mSurveyId;
    }

    public String getAnswer() {
        return mAnswer;
    }

    public void setAnswer(String answer) {
        mAnswer = answer;
    }

    public String getQuesType() {
        return mQuesType;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getTime() {
        return mSurveyTime;
    }

    public String getSurveyName() {
        return mSurveyName;
    }

    @Override
    public String toString() {
        // The text lists id, answer, type and location only, and leaves out the time and the
        // survey name.
        String toStr = "SurveyID: " + mSurveyId + " Answer: " + mAnswer + " QuesType: " + mQuesType
                + " Location: " + mLocation;
        return toStr;
    }
}
