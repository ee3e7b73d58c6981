/*
 * Walks the user through one survey's questions, one at a time, inside a question container.
 * onCreate flattens the nested question tree into a pre-order list. In that tree, a question's
 * choices can carry follow-up questions. Each list entry records its depth, its parent's index and
 * the 1-based choice that spawned it, so navigation becomes index arithmetic on that list. Next
 * asks the shown question fragment to record its answer, then moves to a child of the picked
 * choice or else the next sibling up the tree, and swaps in a fragment for that question's type;
 * reaching -1 swaps in the end screen. Back follows each question's stored predecessor link, and a
 * count of top-level questions drives the progress bar.
 */
package nl.solmerel.getsurveyapp;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mustafaferhan.debuglog.DebugLog;

import java.util.ArrayList;

import nl.solmerel.getsurveyapp.models.Choice;
import nl.solmerel.getsurveyapp.models.Question;
import nl.solmerel.getsurveyapp.models.Survey;
import nl.solmerel.getsurveyapp.questionfragments.Assignment;
import nl.solmerel.getsurveyapp.questionfragments.MultipleSelect;
import nl.solmerel.getsurveyapp.questionfragments.QuestionFragment;
import nl.solmerel.getsurveyapp.questionfragments.SimpleInput;
import nl.solmerel.getsurveyapp.questionfragments.SingleSelect;
import nl.solmerel.getsurveyapp.questionfragments.YesNo;

public class SurveyDetailsFragment extends SurveyAppFragment {

    private static final String TAG = SurveyDetailsFragment.class.getSimpleName();
    /**
     * Must be set through setSurvey before onCreate, which flattens its questions straight away.
     */
    private Survey mSurvey;

    View mNextButton;

    View mNextDisabled;

    /**
     * Zero-based index of the choice picked on the current question, set through setChoiceIndex;
     * -1 means none. The Next handler adds 1 to match the 1-based choice numbers stored during
     * flattening, so -1 becomes 0, which getNext treats as no choice.
     */
    private int mChoiceIndex = -1;

    /**
     * Position of the shown question in mQuestionsListFlat; -1 means the end screen is showing.
     */
    private int mCurrentIndex = 0;

    /**
     * Index of the question shown just before the end screen, so Back can return to it.
     */
    private int mLastIndex = -1;

    private ProgressBar mProgressBar;
    private TextView mProgressText;

    /**
     * Denominator of the progress text; mCurrentTopLevelIndex changes only when a level-0 question
     * is entered or left.
     */
    private int mTopLevelQuestionsCount = 0;
    private int mCurrentTopLevelIndex = 0;

    private boolean hasStarted;

    /**
     * Pre-order flattening of the survey's question tree; positions in this list are the indexes
     * stored in mParent and mPrevious.
     */
    private ArrayList<Question> mQuestionsListFlat = new ArrayList<Question>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is still empty here, so the parent argument is 0 - 1 = -1, marking top-level
        // questions as having no parent.
        flatQuestionsRecursively(mSurvey.getQuestions(), 0, mQuestionsListFlat
                .size() - 1, -1, mQuestionsListFlat);
        // Must follow the flattening, since it counts the levels the flattening assigns.
        mTopLevelQuestionsCount = getTotalTopLevelQuestionsCount();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mNextButton = getView().findViewById(R.id.next_questions);
        mNextDisabled = getView().findViewById(R.id.next_disable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view;
        super.onCreateView(inflater, container, savedInstanceState);
        // Restores whether the first question was already shown, so onStart does not push it again
        // after recreation.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("has_started")) {
                hasStarted = savedInstanceState.getBoolean("has_started");
            }
        }

        view = inflater.inflate(R.layout.survey_details, container, false);
        return view;
    }

    private void printFlatQuestions() {
        for (Question ques : mQuestionsListFlat) {
            Log.v(TAG, " ques.Name: " + ques.getName() + " ques.Level: "
                    + ques.mLevel + " ques.Parent: " + ques.mParent
                    + " ques.choice: " + ques.mSpawningChoice
                    + " ques.PrevChoice: " + ques.mPrevious);
        }
    }

    /**
     * Appends each question and then, recursively, the sub-questions of each of its choices,
     * giving pre-order; index is the flat position of the current question so its children can
     * store it as their parent. Example: Q0, whose choice 1 holds S1 and S2, followed by Q1 gives
     * [Q0(level 0, parent -1, choice -1), S1(1, 0, 1), S2(1, 0, 1), Q1(0, -1, -1)].
     */
    private void flatQuestionsRecursively(
            ArrayList<Question> questionsFromServer, int level, int parent,
            int choice, ArrayList<Question> questionsListFlat) {

        int index = mQuestionsListFlat.size();

        for (Question ques : questionsFromServer) {
            ques.mLevel = level;
            ques.mParent = parent;
            ques.mSpawningChoice = choice;
            ques.mPrevious = -1;// unassigned
            // Choice numbers start at 1, the same numbering getNext receives from the Next
            // handler.
            int choiceNumber = 1;
            questionsListFlat.add(ques);
            for (Choice ch : ques.getChoices()) {
                if (ch.getQuestions() != null) {
                    flatQuestionsRecursively(ch.getQuestions(), level + 1,
                            index, choiceNumber, questionsListFlat);
                }
                choiceNumber++;
            }
            // Re-read after the recursion because descendants were appended; in the example it
            // becomes 3 after Q0's subtree, the position Q1 takes.
            index = mQuestionsListFlat.size();
        }
    }

    /**
     * gets the child quest from flat questions
     * 
     * @param currentIndex
     * @param choice
     * @return index of the child question, or -1 if there is none
     */
    private int getChild(int currentIndex, int choice) {
        // Because of pre-order, the first match after currentIndex is the first follow-up of that
        // choice; in the example getChild(0, 1) returns 1 (S1).
        for (int i = currentIndex + 1; i < mQuestionsListFlat.size(); i++) {
            Question q = mQuestionsListFlat.get(i);
            if (q.mSpawningChoice == choice && q.mParent == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the next question with the same parent and spawning choice, skipping nested follow-ups
     * in between. In the example getSibling(0) skips S1 and S2 and returns 3, getSibling(1)
     * returns 2, and getSibling(2) returns -1.
     */
    private int getSibling(int currentIndex) {
        for (int i = currentIndex + 1; i < mQuestionsListFlat.size(); i++) {
            Question q = mQuestionsListFlat.get(i);
            if (q.mParent == mQuestionsListFlat.get(currentIndex).mParent
                    && q.mSpawningChoice == mQuestionsListFlat
                            .get(currentIndex).mSpawningChoice) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Steps back along the mPrevious link set by getNext and clears it on the question being left,
     * so a later forward visit records a fresh predecessor; with no link the index becomes -1.
     */
    private void getPrevious() {
        if (mQuestionsListFlat.get(mCurrentIndex).mPrevious != -1) {
            int previousCurrentIndex = mCurrentIndex;
            mCurrentIndex = mQuestionsListFlat.get(mCurrentIndex).mPrevious;
            mQuestionsListFlat.get(previousCurrentIndex).mPrevious = -1;
        } else {
            mCurrentIndex = -1;
        }

    }

    /**
     * Only single select and yes no questions branch: a positive choice with follow-ups enters its
     * first one. Otherwise it takes the next sibling, climbing through ancestors and taking an
     * ancestor's next sibling, and running out of ancestors gives -1. Example: from S2 (2) there
     * is no sibling, but parent Q0 (0) has sibling Q1 (3). Q1 becomes current with mPrevious 2, so
     * Back returns to S2, not Q0.
     */
    private void getNext(int choice) {
        Question currentQues = mQuestionsListFlat.get(mCurrentIndex);
        String type = currentQues.getType();

        if (type.equalsIgnoreCase("single select")
                || type.equalsIgnoreCase("yes no")) {// only for single select and yes no
            if (choice > 0) {// in case choice is not set for any level
                int childIndex = getChild(mCurrentIndex, choice);
                if (childIndex != -1) {
                    markPreviousQuestion(mQuestionsListFlat.get(childIndex),
                            mCurrentIndex);
                    mCurrentIndex = childIndex;
                    return;
                }
            }
        }
        // no child question to show, so look for siblings
        int tempIndex = mCurrentIndex;
        while (true) {
            int siblingIndex = getSibling(tempIndex);
            if (siblingIndex != -1) {
                markPreviousQuestion(mQuestionsListFlat.get(siblingIndex),
                        mCurrentIndex);
                mCurrentIndex = siblingIndex;
                break;
            } else {// treating parent as a sibling
                tempIndex = mQuestionsListFlat.get(tempIndex).mParent;
                if (tempIndex == -1) {
                    mCurrentIndex = -1; // no more questions
                    break;
                }
            }
        }

    }

    private void markPreviousQuestion(Question question, int currentIndex) {
        question.mPrevious = currentIndex;
    }

    private int getTotalTopLevelQuestionsCount() {
        int topLevelQuestionsCount = 0;
        for (Question ques : mQuestionsListFlat) {
            if (ques.mLevel == 0) {
                topLevelQuestionsCount += 1;
            }
        }
        Log.v(TAG, "#getTotalTopLevelQuestionsCount "
                + topLevelQuestionsCount);

        return topLevelQuestionsCount;
    }

    /**
     * Only level-0 questions move the counter: forward increments as one is shown, backward
     * decrements as one is left. Example: with three top-level questions the first shows 1/3, the
     * second 2/3, and going back from the second to a follow-up of the first shows 1/3 again.
     */
    private void showProgress(Question ques, boolean isBackward) {
        if (mCurrentTopLevelIndex >= 0 && mTopLevelQuestionsCount >= 0) {
            if (ques.mLevel == 0) {
                if (isBackward) {
                    --mCurrentTopLevelIndex;
                } else {
                    ++mCurrentTopLevelIndex;
                }
                mProgressBar.setMax(mTopLevelQuestionsCount);
                mProgressBar.setProgress(mCurrentTopLevelIndex);
                mProgressText.setText(mCurrentTopLevelIndex + "/"
                        + mTopLevelQuestionsCount);
            }
        }
    }

    private void scrollViewToTop() {
        final ScrollView scrollView = (ScrollView) getView().findViewById(
                R.id.content_root_view);

        // scroll up after a short delay
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, 0);
            }

        }, 150);
    }

    @Override
    public void onStart() {
        super.onStart();
        mProgressBar = (ProgressBar) getView().findViewById(
                R.id.survey_progressbar);
        mProgressText = (TextView) getView().findViewById(
                R.id.survey_progress_text);
        // Stops a later onStart, such as returning from the background, from pushing the question
        // fragment again; on the first run mCurrentIndex is 0, so the first flattened question is
        // shown.
        if (!hasStarted) {
            showSurveyName();
            // The survey needs at least one question here, or get(0) throws.
            Question ques = mQuestionsListFlat.get(mCurrentIndex);
            showQuestion(ques, true);
            initNextButton();
            showProgress(ques, false);
        }
        hasStarted = true;
    }

    private void showSurveyName() {
        String name = mSurvey.getName();
        TextView nameTxtView = (TextView) getView().findViewById(
                R.id.survey_name);
        // An empty or null name hides the view instead of leaving a blank line.
        if (!TextUtils.isEmpty(name)) {
            nameTxtView.setText(name);
        } else {
            nameTxtView.setVisibility(View.GONE);
        }
    }

    public void setSurvey(Survey survey) {
        mSurvey = survey;
    }

    public Survey getSurvey() {
        return mSurvey;
    }

    private void showSurveyDescription() {
    }

    private void initNextButton() {
        ImageView nextBtn = (ImageView) getView().findViewById(
                R.id.next_questions);
        nextBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.v(TAG, "#initNextButton curIndex: " + mCurrentIndex);
                onQuestionNavigate(true);
                scrollViewToTop();
                mLastIndex = mCurrentIndex;
                getNext(mChoiceIndex + 1);
                if (mCurrentIndex == -1) { // No more questions
                    showDoneButton();
                    hideProgressUI();
                } else {
                    Question q = mQuestionsListFlat.get(mCurrentIndex);
                    showQuestion(q, true);
                    showProgress(q, false);
                }
                mChoiceIndex = -1;
            }

        });
    }

    protected void hideProgressUI() {
        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressText.setVisibility(View.INVISIBLE);
    }

    protected void showProgressUI() {
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressText.setVisibility(View.VISIBLE);
    }

    /**
     * showQuestion calls this for required questions.
     */
    public void disableNextButton() {
        mNextButton.setVisibility(View.GONE);
        mNextDisabled.setVisibility(View.VISIBLE);
    }

    public void enableNextButton() {
        mNextButton.setVisibility(View.VISIBLE);
        mNextDisabled.setVisibility(View.GONE);
    }

    /**
     * The end screen goes into the same container under the same tag as question fragments, so the
     * tag lookup in onQuestionNavigate now returns it.
     */
    private void showDoneButton() {
        Fragment endSurvey = new End();// through public constructor
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.question_container, endSurvey, TAG);
        transaction.addToBackStack(null);
        transaction.commit();
        mNextButton.setVisibility(View.GONE);
        mNextDisabled.setVisibility(View.GONE);
    }

    /**
     * Looks up the fragment committed under TAG and calls onAnswers only if it is a
     * QuestionFragment; the flag is true going forward and false going back.
     */
    private void onQuestionNavigate(boolean navigateToNextQues) {
        boolean recordAnswer = navigateToNextQues;
        if (getFragmentManager().findFragmentByTag(TAG) instanceof QuestionFragment) {
            QuestionFragment question = (QuestionFragment) getFragmentManager()
                    .findFragmentByTag(TAG);
            Log.i(TAG, " recAnswer: " + recordAnswer);
            question.onAnswers(recordAnswer);
        }
    }

    /**
     * Inverse of getQuestionFragment: maps a fragment class to its type string and throws for any
     * other class.
     */
    private String getTypeForQuestion(QuestionFragment question) {
        String quesType;
        if (question instanceof SimpleInput) {
            quesType = "simple input";
        } else if (question instanceof SingleSelect) {
            quesType = "single select";
        } else if (question instanceof MultipleSelect) {
            quesType = "multiple select";
        } else if (question instanceof Assignment) {
            quesType = "assignment";
        } else if (question instanceof YesNo) {
            quesType = "yes no";
        } else {
            throw new IllegalArgumentException(
                    "Invalid question fragment has been requested to find the question type for");
        }
        return quesType;
    }

    /**
     * Null is logged and ignored. Required questions start with Next disabled, others with it
     * enabled, and each new fragment is committed under TAG and added to the back stack.
     */
    private void showQuestion(Question question, boolean isForward) {
        if (question == null) {
            DebugLog.w(" question is null");
            return;
        }

        // only moving forward replaces the question fragment
        if (!isForward) {
            return;
        }

        if (question != null && question.getOptions().isRequired()) {
            disableNextButton();
        } else {
            enableNextButton();
        }

        String quesType = question.getType();
        QuestionFragment questionFragment = getQuestionFragment(quesType);

        if (questionFragment == null) {
            return;
        }
        questionFragment.setQuestion(question);
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.question_container, questionFragment, TAG);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Matches the type string ignoring case; an unknown type throws IllegalArgumentException
     * rather than returning null.
     */
    private QuestionFragment getQuestionFragment(String questionType) {
        QuestionFragment question;
        if (questionType.equalsIgnoreCase("simple input")) {
            question = new SimpleInput();
        } else if (questionType.equalsIgnoreCase("single select")) {
            question = new SingleSelect();
        } else if (questionType.equalsIgnoreCase("multiple select")) {
            question = new MultipleSelect();
        } else if (questionType.equalsIgnoreCase("assignment")) {
            question = new Assignment();
        } else if (questionType.equalsIgnoreCase("yes no")) {
            question = new YesNo();
        } else {
            throw new IllegalArgumentException(
                    "Invalid question type has been requested to generate the question");
        }
        return question;
    }

    public void setChoiceIndex(int choiceIndex) {
        mChoiceIndex = choiceIndex;
    }

    /**
     * Pops the fragment stack only when it holds exactly one entry, then tells the shown question
     * to handle its answers with false. From the end screen it restores mLastIndex. On index 0 it
     * finishes the activity; otherwise it steps back one question.
     */
    public void onBackPressed() {
        if (getFragmentManager() != null) {
            int backCount = getFragmentManager().getBackStackEntryCount();
            if (backCount == 1) {
                getFragmentManager().popBackStack();
            }
        }
        onQuestionNavigate(false);
        // questions end
        if (mCurrentIndex == -1) {
            // Back from the end screen: returns to the last question without adding a new
            // fragment, and shows Next again, which the end screen hid. The question's own
            // onStart may then disable it.
            mCurrentIndex = mLastIndex;
            showQuestion(mQuestionsListFlat.get(mCurrentIndex), false);
            showProgressUI();
            enableNextButton();
        } else if (mCurrentIndex == 0) {
            // Index 0 is the first flattened question, which has no predecessor, so Back leaves
            // the survey.
            getActivity().finish();
        } else {
            showProgressUI();
            // Runs before getPrevious changes mCurrentIndex, so the decrement depends on the
            // question being left.
            showProgress(mQuestionsListFlat.get(mCurrentIndex), true);
            getPrevious();
            showQuestion(mQuestionsListFlat.get(mCurrentIndex), false);
        }
    }
}
