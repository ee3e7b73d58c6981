package nl.solmerel.getsurveyapp.questionfragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import nl.solmerel.getsurveyapp.R;
import nl.solmerel.getsurveyapp.Surveys;
import nl.solmerel.getsurveyapp.models.Choice;

public class SingleSelect extends QuestionFragment {

    private static final String TAG = SingleSelect.class.getSimpleName();

    /**
     * Name of the checked choice. It is null until a choice is made or restored.
     */
    private String mAnswer;

    public SingleSelect() {

    }

    /**
     * This wrapper class allows to find the checked radio button
     * that has been selected, as well as the index
     * e.g. if a choice is followed by an optional question
     * 
     */
    private class ChoiceTag {

        private int mChoiceIndex;
        private Choice mChoice;

        public ChoiceTag(Choice choice, int index) {
            mChoice = choice;
            mChoiceIndex = index;
        }

        public Choice getChoice() {
            return mChoice;
        }
        
        public int getIndex() {
            return mChoiceIndex;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.question_single_select, container, false);
    }

    @Override
    public void onAnswers(boolean answered) {
        if ((mContext instanceof Surveys)) {
            ((Surveys) mContext).onAnswered(mQuestion, mAnswer, answered);
            mQuestion.mAnswer = mAnswer;
        } else {
            throw new ClassCastException(getResources().getString(R.string.exception_host_activity));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        LinearLayout choiceContainer = (LinearLayout) getView().findViewById(R.id.choice_container);
        // Clearing first stops every start from adding a second copy of the buttons.
        choiceContainer.removeAllViews();

        for (int i = 0; i < mQuestion.getChoices().size(); i++) {
            // The buttons sit in a plain LinearLayout rather than a RadioGroup, so
            // uncheckOtherRadioButtons keeps only one checked.
            RadioButton button = new RadioButton(mContext);
            Choice choice = mQuestion.getChoices().get(i);

            button.setText(choice.getName());

            // mAnswer was restored by populateAnswer during super.onStart and is matched ignoring
            // case. The button is checked before its listener is attached, so restoring does not
            // report a choice index to the host.
            if (mAnswer != null && choice.getName().equalsIgnoreCase(mAnswer)) {
                button.setChecked(true);
            }
            ChoiceTag choiceTag = new ChoiceTag(choice, i);
            button.setTag(choiceTag);

            initButtonCheckedListener(button);

            choiceContainer.addView(button);
        }

        // set the enabler for the next button
        initNextButtonEnabler();
    }

    /**
     * This performs actions on the button checked
     * such like unchecking other radio buttons, passing the
     * choice index to the host activity for nested questions,
     * storing the answer and enabling the next button
     * @param button
     */
    private void initButtonCheckedListener(RadioButton button) {
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecks are ignored. Only a newly checked button updates the answer.
                if (isChecked) {
                    ChoiceTag choiceTag = (ChoiceTag) buttonView.getTag();
                    Log.v(TAG, "#initButtonCheckedListener choiceIndex: " + choiceTag.getIndex());

                    //uncheck other checked buttons
                    uncheckOtherRadioButtons(choiceTag);

                    // The host gets the choice index before the answer is stored.
                    setHasNestedQuestion(choiceTag.getIndex());

                    mAnswer = choiceTag.getChoice().getName();
                    Log.v(TAG, "#initButtonCheckedListener answer: " + mAnswer);

                    // Optional questions were already enabled in initNextButtonEnabler.
                    if (mQuestion.getOptions().isRequired()) {
                        setNextButtonEnabled(true);
                    }
                }
            }
        });
    }

    /**
     * Unchecks other radiobuttons in the layout
     * @param choiceTag
     */
    protected void uncheckOtherRadioButtons(ChoiceTag choiceTag) {

        Log.v(TAG, "#uncheckOtherRadioButtons tag: " + choiceTag.getChoice());

        LinearLayout choiceContainer = (LinearLayout) getView().findViewById(R.id.choice_container);
        for (int i = 0; i < choiceContainer.getChildCount(); i++) {
            // The cast assumes the container holds only the radio buttons added in onStart.
            RadioButton child = (RadioButton) choiceContainer.getChildAt(i);
            // Matching is by displayed text ignoring case, so choices that differ only in case
            // would all be checked. Setting an already checked button to true does not fire its
            // listener again. Unchecking the others fires it with false, which is ignored.
            if (choiceTag.getChoice().getName().equalsIgnoreCase(child.getText().toString())) {
                child.setChecked(true);
            } else {
                child.setChecked(false);
            }
        }
    }

    /**
     * Passes the index of the selected choice to the host activity
     */
    protected void setHasNestedQuestion(int nestedIndex) {
        ((Surveys) mContext).setChoiceIndex(nestedIndex);
    }

    @Override
    protected void initNextButtonEnabler() {
        if (mQuestion.getOptions().isRequired()) {
            if (mAnswer == null) {
                setNextButtonEnabled(false);
            } else {
                setNextButtonEnabled(true);
            }
        } else {
            setNextButtonEnabled(true);
        }
    }

    @Override
    protected void populateAnswer() {
        // Restores the questions that have been previously filled in
        if (mQuestion.mAnswer != null) {
            // Any stored answer type is reduced to its string form.
            mAnswer = mQuestion.mAnswer.toString();
        }
    }

}
