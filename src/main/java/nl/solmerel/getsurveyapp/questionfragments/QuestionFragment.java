/*
 * Base for the question screens. It holds the attached activity and the question to render, fills
 * in the shared name and help views on start, and then calls populateAnswer so subclasses restore
 * an earlier answer. Subclasses call super.onStart first and rely on that order. Next-button
 * changes go to the host through setNextButtonEnabled, which expects the host to be the Surveys
 * activity.
 */
package nl.solmerel.getsurveyapp.questionfragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.solmerel.getsurveyapp.R;
import nl.solmerel.getsurveyapp.Surveys;
import nl.solmerel.getsurveyapp.models.Question;

/**
 * This class is the superclass of all question fragment
 * It provides utility, and the contract contoller/view
 * 
 */
public abstract class QuestionFragment extends Fragment  {
    
    private static final String TAG = QuestionFragment.class.getSimpleName();
    
    protected Activity mContext;
    
    public QuestionFragment() {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Used to build views and to reach the host; set in onAttach, so it is only available from
        // attachment onward.
        mContext = activity;
        
    }
    
    protected Question mQuestion;

    /**
     * Implementations pass the current answer to the host and copy it onto the question's mAnswer.
     */
    public abstract void onAnswers(boolean answered);

    /**
     * Sets the question to be rendered
     * @param question
     */
    public void setQuestion(Question question) {
        // Must be called before onStart, which reads the question's name and help without a null
        // check.
        mQuestion = question;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        final String question = mQuestion.getName();
        TextView tv = (TextView) getView().findViewById(R.id.question_name);
        tv.setText(question);
        handleHelpText();
        // populateAnswer runs last, so subclass code after super.onStart sees the restored answer.
        populateAnswer();
    }
    
    private void handleHelpText() {
        final String helpText = mQuestion.getHelp();
        TextView tv = (TextView)getView().findViewById(R.id.question_help);
        LinearLayout helpLayout = (LinearLayout) getView().findViewById(R.id.help_layout);
        
        // The help block is hidden when the help text is null or empty, or when the layout has no
        // help text view.
        if (TextUtils.isEmpty(helpText) || tv==null) {
            helpLayout.setVisibility(View.GONE);
        } else {
            helpLayout.setVisibility(View.VISIBLE);
            tv.setText(helpText);
        }
    }
    
    protected void setNextButtonEnabled(boolean enable) {
        // Enabling needs the host to be Surveys, otherwise a ClassCastException is thrown;
        // disabling asks the host to disable the button under its own conditions.
        if (enable) {
            if ((mContext instanceof Surveys)) {
                ((Surveys)mContext).enableNextButton();
            } else {
                throw new ClassCastException(getResources().getString(R.string.exception_host_activity));
            }
        } else {
            ((Surveys)mContext).conditionallyDisableNextButton();
        }
    }

    /**
     * Here the next button enabler logic occurs
     * e.g If required and no answers disable
     */
    protected abstract void initNextButtonEnabler();

	/** 
	 * Populates the answer if it was previously set
	 */
	protected abstract void populateAnswer();
   
}
