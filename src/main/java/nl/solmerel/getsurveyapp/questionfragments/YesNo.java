/*
 * Lets a survey question be answered with one switch, where checked means "yes" and unchecked
 * means "no". The view is inflated first, and the switch is looked up once the activity exists.
 * onStart then sets the answer and the host's choice index (0 for yes, 1 for no) from the switch's
 * current state, and listens for later toggles. onAnswers passes the stored answer string to the
 * host Surveys activity and also writes it onto the question.
 */
package nl.solmerel.getsurveyapp.questionfragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import nl.solmerel.getsurveyapp.R;
import nl.solmerel.getsurveyapp.Surveys;

public class YesNo extends QuestionFragment {

	private static final String TAG = YesNo.class.getSimpleName();

	private Switch mYesNoBtn;
	/**
	 * Holds "yes" or "no", and stays null until onStart has run.
	 */
	private String mAnswer;
	
	private static final String ANSWER_YES = "yes";
	private static final String ANSWER_NO = "no";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
	    View view = inflater.inflate(R.layout.question_yes_no, container, false);
	    return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		mYesNoBtn = (Switch) getView().findViewById(R.id.answer_yes_no);
		
	}

	@Override
	public void onAnswers(boolean recordAnswer) {

		if (mContext instanceof Surveys) {
			((Surveys) mContext).onAnswered(mQuestion, mAnswer, recordAnswer);
		} else {
			throw new ClassCastException(getResources().getString(R.string.exception_host_activity));
		}
		
		// Whether answer is recorded or not, set answer value
		mQuestion.mAnswer = mAnswer;
	}
	
	@Override
	public void onStart() {

		super.onStart();
		
		// Initiate button toggle handler and next button enabling handler
		initOnButtonToggled();
		initNextButtonEnabler();
	}
	
	private void initOnButtonToggled() {
		
		// Read here so an answer exists even if the user never toggles; a switch already checked
		// gives "yes" and index 0.
		mAnswer = mYesNoBtn.isChecked() ? ANSWER_YES : ANSWER_NO;
		if (mYesNoBtn.isChecked()) {
			((Surveys) mContext).setChoiceIndex(0);
		} else {
			((Surveys) mContext).setChoiceIndex(1);
		}
		
		mYesNoBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if (isChecked) {
					((Surveys) mContext).setChoiceIndex(0);
					mAnswer = ANSWER_YES;
				} else {
					((Surveys) mContext).setChoiceIndex(1);
					mAnswer = ANSWER_NO;
				}
			}
			
		});
	}

	@Override
	protected void initNextButtonEnabler() {

		// The switch always holds one of the two answers, so next can be enabled at once.
		setNextButtonEnabled(true);
	}

	@Override
	protected void populateAnswer() {
	
		if(mQuestion.mAnswer != null) {
			// Any stored value other than "yes", ignoring case, unchecks the switch; a null answer
			// leaves the switch unchanged.
			if(mQuestion.mAnswer.toString().equalsIgnoreCase(ANSWER_YES)) {
				mYesNoBtn.setChecked(true);
			}
			else {
				mYesNoBtn.setChecked(false);
			}
		}
	}
	
}
