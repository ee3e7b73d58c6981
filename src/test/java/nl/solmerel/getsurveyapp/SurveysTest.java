/*
 * Tests of the survey-taking screen. openSurvey logs in, turns auto-sync off, picks a survey by
 * name from the list and builds Surveys from the intent the list starts; some tests build Surveys
 * directly from a stored survey instead. The helpers all act on mSurveys: they read the current
 * question, check whether Next is shown, step forward or back, type or choose answers and read the
 * saved answers from DBManager as JSON keyed by question id. The tests cover every question type,
 * branching, back navigation, the end screen, a database upgrade and an unknown question type.
 */
package nl.solmerel.getsurveyapp;

import static nl.solmerel.getsurveyapp.SharedSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.util.Arrays;
import java.util.HashSet;

import nl.solmerel.getsurveyapp.dboperations.DBManager;
import nl.solmerel.getsurveyapp.models.Question;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurveysTest {

    /**
     * Screen under test; every helper reads it, so openSurvey or a direct build must set it first.
     */
    private Surveys mSurveys;

    /**
     * Logs in with auto-sync off and opens the survey of that name from the survey list.
     */
    private void openSurvey(String name) throws Exception {
        logIn(ANA, ANA_PASSWORD);
        // Auto-sync is switched off after the login's sync and before any survey screen opens.
        storage().setValue(Preferences.PREF_AUTO_SYNC, Preferences.PREF_AUTO_SYNC_NO);
        SurveyList list = Robolectric.buildActivity(SurveyList.class).setup().get();
        assertEquals("Field Research", text(list, R.id.organization_name));
        LinearLayout rows = (LinearLayout) list.findViewById(R.id.survey_list);
        // The current organization has two surveys. A row is clicked only when its text equals the
        // name exactly; with no match the intent below is null and the test fails there.
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(name)) {
                rows.getChildAt(i).performClick();
            }
        }
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Surveys.class.getName(), intent.getComponent().getClassName());
        // The list's intent is passed on unchanged, carrying the chosen survey to Surveys. The
        // idle afterwards runs work posted during setup.
        mSurveys = Robolectric.buildActivity(Surveys.class, intent).setup().get();
        idle();
    }

    private String question() {
        return text(mSurveys, R.id.question_name);
    }

    /**
     * Next counts as enabled only when visible; it stays hidden until the question has an
     * acceptable answer.
     */
    private boolean nextEnabled() {
        return mSurveys.findViewById(R.id.next_questions).getVisibility() == View.VISIBLE;
    }

    /**
     * Asserting first makes a test fail at the step where Next is missing instead of going on from
     * the wrong question.
     */
    private void next() {
        assertTrue(nextEnabled());
        mSurveys.findViewById(R.id.next_questions).performClick();
        idle();
    }

    private void back() {
        mSurveys.onBackPressed();
        idle();
    }

    private EditText answerField() {
        return (EditText) mSurveys.findViewById(R.id.simple_answer);
    }

    /**
     * Clicks every choice whose label matches. Choices are CompoundButtons, so the same helper
     * serves single- and multiple-choice questions.
     */
    private void choose(String choice) {
        ViewGroup choices = (ViewGroup) mSurveys.findViewById(R.id.choice_container);
        for (int i = 0; i < choices.getChildCount(); i++) {
            CompoundButton button = (CompoundButton) choices.getChildAt(i);
            if (button.getText().toString().equals(choice)) {
                button.performClick();
            }
        }
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) mSurveys.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Expects exactly one saved survey, whose answer text is a JSON object keyed by question id.
     */
    private JSONObject storedAnswers() throws Exception {
        DBManager db = new DBManager(app());
        assertEquals(1, db.getAllAnswers().size());
        return new JSONObject(db.getAllAnswers().get(0).getAnswer());
    }

    @Test
    public void takesEveryQuestionTypeAndStoresOneFinishedSurvey() throws Exception {
        openSurvey("Market visit");
        assertEquals("Market visit", text(mSurveys, R.id.survey_name));
        assertEquals("Shop name", question());
        // Progress counts only the 8 main questions: the branch question Main product sold shows
        // 5/8 like its parent, and the next main question shows 6/8.
        assertEquals("1/8", text(mSurveys, R.id.survey_progress_text));
        assertFalse(nextEnabled());
        answerField().setText("Corner shop");
        next();

        assertEquals("Number of employees", question());
        // The number question sets the number input class; the phone question sets exactly the
        // phone class.
        assertTrue((answerField().getInputType() & InputType.TYPE_CLASS_NUMBER) != 0);
        answerField().setText("4");
        next();
        assertEquals(InputType.TYPE_CLASS_PHONE, answerField().getInputType());
        answerField().setText("0612345678");
        // Back keeps earlier answers, and the phone number typed before leaving is still there on
        // return even though Next was never pressed for it.
        back();
        assertEquals("Number of employees", question());
        assertEquals("2/8", text(mSurveys, R.id.survey_progress_text));
        assertEquals("4", answerField().getText().toString());
        next();
        assertEquals("0612345678", answerField().getText().toString());
        next();

        assertEquals("Visit date", question());
        long now = SystemClock.uptimeMillis();
        // A touch down on the answer field opens the date picker instead of the keyboard.
        answerField().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
        DatePickerDialog datePicker = (DatePickerDialog) dialog("DATEPICKER_TAG");
        // Month 11 is December, counted from 0, so the saved text reads 2026-12-17. The time
        // dialog is accepted unchanged, so the pattern allows any hour and minute with seconds 00.
        datePicker.onDayOfMonthSelected(2026, 11, 17);
        datePicker.getDialog().findViewById(R.id.done).performClick();
        idle();
        dialog("TAG_TIME").getDialog().findViewById(R.id.done_button).performClick();
        idle();
        String date = answerField().getText().toString();
        assertTrue(date, date.matches("2026-12-17 \\d{1,2}:\\d{1,2}:00"));
        next();
        back();
        back();
        assertEquals("Contact phone", question());
        next();
        assertEquals(date, answerField().getText().toString());
        next();

        assertEquals("Shop type", question());
        // A choice question hides Next until a choice is made.
        assertFalse(nextEnabled());
        choose("Grocery");
        next();
        assertEquals("Main product sold", question());
        assertEquals("5/8", text(mSurveys, R.id.survey_progress_text));
        answerField().setText("Bread");
        next();

        assertEquals("Payment methods accepted", question());
        assertFalse(nextEnabled());
        choose("Cash");
        choose("Card");
        next();

        // Answering yes here leads to the branch question Fridge condition, saved as q7a.
        assertEquals("Does the shop have a fridge?", question());
        ((Switch) mSurveys.findViewById(R.id.answer_yes_no)).setChecked(true);
        next();
        assertEquals("Fridge condition", question());
        choose("Good");
        next();

        assertEquals("Take a photo of the shop front", question());
        assertFalse(nextEnabled());
        Intent pick = answerWithPicture(mSurveys).getIntent();
        // The picker is asked for at most one picture and is not limited to the camera.
        assertEquals(1, pick.getIntExtra("nl.solmerel.changer.nl.polypicker.extra.selection_limit", 0));
        assertFalse(pick.hasExtra("nl.solmerel.changer.nl.polypicker.extra.show_only_camera"));
        assertEquals(View.VISIBLE, mSurveys.findViewById(R.id.picture_taken).getVisibility());
        assertNotNull(((ImageView) mSurveys.findViewById(R.id.picture_taken)).getDrawable());
        next();

        assertEquals(View.INVISIBLE, mSurveys.findViewById(R.id.survey_progress_text).getVisibility());
        mSurveys.findViewById(R.id.survey_done).performClick();
        // Saving runs on a worker thread and closes the screen when done, so the looper must keep
        // running.
        waitUntil(mSurveys::isFinishing);

        JSONObject answers = storedAnswers();
        assertEquals("Corner shop", answers.getString("q1"));
        assertEquals("4", answers.getString("q2"));
        assertEquals("0612345678", answers.getString("q3"));
        assertEquals(date, answers.getString("q4"));
        assertEquals("Grocery", answers.getString("q5"));
        assertEquals("Bread", answers.getString("q5a"));
        JSONArray payments = answers.getJSONArray("q6");
        assertEquals(new HashSet<String>(Arrays.asList("Cash", "Card")),
                new HashSet<String>(Arrays.asList(payments.getString(0), payments.getString(1))));
        assertEquals("yes", answers.getString("q7"));
        assertEquals("Good", answers.getString("q7a"));
        assertTrue(answers.getString("q8").endsWith(".jpg"));
        // 10 keys: the 8 main questions plus the two branch answers q5a and q7a.
        assertEquals(10, answers.length());
        assertEquals("assignment", new DBManager(app()).getTypeForId("q8", "survey-1"));
    }

    @Test
    public void branchesFollowTheChoiceAndBackDropsTheAnswerLeft() throws Exception {
        openSurvey("Market visit");
        answerField().setText("Corner shop");
        // Goes from the first question to Shop type in four steps; the three questions in between
        // are left blank yet still allow Next.
        for (int i = 0; i < 4; i++) {
            next();
        }
        choose("Grocery");
        next();
        answerField().setText("Bread");
        next();
        // Backing out of the branch and choosing Pharmacy skips Main product sold and goes to
        // payments at 6/8.
        back();
        assertEquals("Main product sold", question());
        back();
        assertEquals("Shop type", question());
        choose("Pharmacy");
        next();
        assertEquals("Payment methods accepted", question());
        assertEquals("6/8", text(mSurveys, R.id.survey_progress_text));
        choose("Cash");
        next();
        // Leaving the fridge switch off counts as no and skips Fridge condition, landing on the
        // photo question.
        next();
        assertEquals("Take a photo of the shop front", question());

        // Saving directly, without a photo, shows the answers on record: q5a typed earlier is gone
        // because back dropped it.
        mSurveys.onSurveysFinished();
        JSONObject answers = storedAnswers();
        assertEquals("Pharmacy", answers.getString("q5"));
        assertFalse(answers.has("q5a"));
        assertEquals("no", answers.getString("q7"));
        assertFalse(answers.has("q7a"));
        // A single ticked option is still saved as a one-element array.
        assertEquals(new JSONArray().put("Cash").toString(), answers.getJSONArray("q6").toString());
    }

    @Test
    public void withoutSurveysTheListOffersToCreateOne() {
        SurveyList list = Robolectric.buildActivity(SurveyList.class).setup().get();
        // Without a login no surveys are stored; the list has one child, and the create link opens
        // the forms site as a data intent.
        assertEquals(1, ((LinearLayout) list.findViewById(R.id.survey_list)).getChildCount());
        list.findViewById(R.id.survey_create_new).performClick();
        assertEquals("https://forms.example/new/", shadowOf(list).getNextStartedActivity().getDataString());
    }

    @Test
    public void backOnTheFirstQuestionCloses() throws Exception {
        openSurvey("Store check");
        assertEquals("Store name", question());
        back();
        assertTrue(mSurveys.isFinishing());
    }

    @Test
    public void backFromTheEndScreenGoesOnAndDoneStillCloses() throws Exception {
        storage().setValue(Preferences.PREF_AUTO_SYNC, Preferences.PREF_AUTO_SYNC_NO);
        // A one-question survey is stored directly, without a login, and Surveys is started with
        // the _id extra naming it.
        new DBManager(app()).storeSurveys(new JSONArray("[{\"_id\": \"s\", \"name\": \"Note\", \"questions\": [{\"_id\": \"q\","
                + " \"type\": \"assignment\", \"options\": {}, \"choices\": [{\"name\": \"a\"}]}]}]"));
        mSurveys = Robolectric.buildActivity(Surveys.class, new Intent(app(), Surveys.class).putExtra("_id", "s")).setup().get();
        idle();
        next();
        back();
        next();
        // Back is pressed after Done, before its worker thread's result reaches the end screen.
        mSurveys.findViewById(R.id.survey_done).performClick();
        // Polls until the Done worker has written its answer, so back is pressed after the save
        // and before the end screen gets the result.
        while (new DBManager(app()).getAllAnswers() == null) {
            Thread.sleep(20);
        }
        mSurveys.onBackPressed();
        // Runs the fragment transactions back queued, so their effect is in place before the wait,
        // which checks the screen still closes.
        mSurveys.getSupportFragmentManager().executePendingTransactions();
        waitUntil(mSurveys::isFinishing);
    }

    @Test
    public void aDatabaseFromAnOlderVersionGetsTheQuestionsTable() throws Exception {
        // Creates the database file at version 4 first, so DBManager must upgrade it and add the
        // questions table before storeQuestions can succeed.
        app().openOrCreateDatabase("getsurveyapp.db", 0, null).setVersion(4);
        DBManager db = new DBManager(app());
        db.storeQuestions(Question.parse(new JSONArray("[{\"_id\": \"q\", \"type\": \"assignment\", \"name\": \"Photo\","
                + " \"inputType\": \"text\", \"options\": {}, \"choices\": [{\"name\": \"a\"}]}]")), "s");
        assertEquals("assignment", db.getTypeForId("q", "s"));
    }

    @Test
    public void anUnknownQuestionTypeIsRefused() throws Exception {
        // A question of type ranking is not a known type, so building the screen for this survey
        // throws IllegalArgumentException.
        new DBManager(app()).storeSurveys(new JSONArray("[{\"_id\": \"s\", \"name\": \"Odd\", \"questions\": [{\"_id\": \"q\","
                + " \"type\": \"ranking\", \"options\": {}, \"choices\": [{\"name\": \"a\"}]}]}]"));
        Intent intent = new Intent(app(), Surveys.class).putExtra("_id", "s");
        assertThrows(IllegalArgumentException.class, () -> Robolectric.buildActivity(Surveys.class, intent).setup());
    }
}
