/*
 * Fragment that inflates the survey_question layout and holds a list of questions given through
 * setQuestions; beyond inflation it only logs the first question's id when started.
 */
package nl.solmerel.getsurveyapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import nl.solmerel.getsurveyapp.models.Question;

public class SurveyQuestion extends Fragment {

    private Context mContext;

    private static final String TAG = SurveyQuestion.class.getSimpleName();

    private ArrayList<Question> mQuestions;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    public void setQuestions(ArrayList<Question> questions) {
        mQuestions = questions;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view;
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.survey_question, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // setQuestions must be called with a non-empty list before the fragment starts; a null
        // list throws NullPointerException and an empty one IndexOutOfBoundsException.
        Log.v(TAG, "#onStart mQuestions.get(0).getId(): " + mQuestions.get(0).getId());
    }
}
