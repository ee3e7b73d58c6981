package nl.solmerel.getsurveyapp;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import nl.solmerel.getsurveyapp.dboperations.DBManager;
import nl.solmerel.getsurveyapp.models.Question;
import nl.solmerel.getsurveyapp.models.Survey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the survey whose id comes under the "_id" extra. SurveyDetailsFragment walks its questions;
 * the question fragments report their answers here, and End's Done stores them as one finished
 * survey.
 */
public class Surveys extends SurveyAppFragmentActivity {

    private static final String TAG = Surveys.class.getSimpleName();

    private Survey mSurvey;

    private SurveyDetailsFragment mSurveyDetails;

    /**
     * Answers by question id.
     */
    private JSONObject mAnswers = new JSONObject();

    /**
     * The questions whose answers are kept, nested ones included, by question id.
     */
    private LinkedHashMap<String, Question> mAnsweredQuestions = new LinkedHashMap<String, Question>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.surveys);
        mSurvey = findSurvey(getIntent().getStringExtra("_id"));
        // The fragment reads its survey in onCreate, so it gets it before it is added.
        mSurveyDetails = new SurveyDetailsFragment();
        mSurveyDetails.setSurvey(mSurvey);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.survey_details_container, mSurveyDetails).commit();
    }

    private Survey findSurvey(String surveyId) {
        ArrayList<Survey> surveys = new DBManager(mContext).retrieveSurveys();
        if (surveys != null) {
            for (Survey survey : surveys) {
                if (surveyId.equals(survey.getID())) {
                    return survey;
                }
            }
        }
        return null;
    }

    /**
     * The fragment moves back its question index (or closes on the first question), then the
     * previous question comes back from the back stack with its answer.
     */
    @Override
    public void onBackPressed() {
        mSurveyDetails.onBackPressed();
        if (!isFinishing()) {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Keeps the answer under the question's id when recordAnswer is true, drops it otherwise.
     */
    public void onAnswered(Question question, Object answer, boolean recordAnswer) {
        try {
            // A null value removes the key.
            mAnswers.put(question.getId(), recordAnswer ? answer : null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (recordAnswer) {
            mAnsweredQuestions.put(question.getId(), question);
        } else {
            mAnsweredQuestions.remove(question.getId());
        }
    }

    public void setChoiceIndex(int choiceIndex) {
        mSurveyDetails.setChoiceIndex(choiceIndex);
    }

    public void enableNextButton() {
        mSurveyDetails.enableNextButton();
    }

    public void conditionallyDisableNextButton() {
        mSurveyDetails.disableNextButton();
    }

    /**
     * Stores the answers as one finished survey, with the answered questions that the upload
     * looks their types up in. Runs on End's worker thread.
     */
    public void onSurveysFinished() {
        DBManager dbManager = new DBManager(mContext);
        dbManager.storeAnswers(mSurvey, mAnswers);
        dbManager.storeQuestions(new ArrayList<Question>(mAnsweredQuestions.values()), mSurvey.getID());
    }
}
