/*
 * Drives the survey screens under Robolectric against the local survey server and checks what
 * reaches it. One test answers a survey with text and a camera picture, expects it to upload when
 * done, and compares the photo bytes with what the photo store holds. Another lists a finished
 * survey in SyncSurveys, fails an upload and then retries it while a new answer arrives. The last
 * checks the empty list. Steps run in order, and idle and waitUntil hold each test until
 * background work has finished before it asserts.
 */
package nl.solmerel.getsurveyapp;

import static nl.solmerel.getsurveyapp.SharedSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import nl.solmerel.getsurveyapp.dboperations.DBManager;
import nl.solmerel.getsurveyapp.models.Survey;
import nl.solmerel.polypicker.ImagePickerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Test
    public void aFinishedSurveyUploadsWithItsPictureWhenAutoSyncIsOn() throws Exception {
        logIn(ANA, ANA_PASSWORD);
        // The server keeps earlier uploads of the user, so the count taken first gives the index
        // where the new answer must appear.
        int uploadedBefore = server().uploadedAnswers(ANA).length();
        // The _id extra picks the survey the screen opens; survey-2 is the one later found in the
        // upload.
        Intent intent = new Intent(app(), Surveys.class).putExtra("_id", "survey-2");
        Surveys surveys = Robolectric.buildActivity(Surveys.class, intent).setup().get();
        idle();
        ((EditText) surveys.findViewById(R.id.simple_answer)).setText("Shop 12");
        // Moving on from q1, which takes the typed text, brings up q2, which is answered with a
        // picture.
        surveys.findViewById(R.id.next_questions).performClick();
        idle();
        ImagePickerActivity picker = answerWithPicture(surveys);
        // The picker must be limited to the camera; false as the fallback makes a missing extra
        // fail the check.
        assertTrue(picker.getIntent().getBooleanExtra("nl.solmerel.changer.nl.polypicker.extra.show_only_camera", false));
        // The picked image's Uri is kept so its file can be compared byte for byte with what the
        // photo store received.
        Uri picture = (Uri) shadowOf(picker).getResultIntent()
                .getParcelableArrayExtra("nl.solmerel.changer.nl.polypicker.extra.selected_image_uris")[0];
        surveys.findViewById(R.id.next_questions).performClick();
        idle();
        surveys.findViewById(R.id.survey_done).performClick();
        // The screen finishes only after the upload has run, so waiting for isFinishing also waits
        // for the toast and the server state checked below.
        waitUntil(surveys::isFinishing);
        assertEquals("Sync successful", ShadowToast.getTextOfLatestToast());

        JSONArray uploaded = server().uploadedAnswers(ANA);
        assertEquals(uploadedBefore + 1, uploaded.length());
        JSONObject answer = uploaded.getJSONObject(uploadedBefore);
        assertEquals("survey-2", answer.getString("survey"));
        assertEquals("Shop 12", answer.getJSONObject("doc").getString("q1"));
        URL photo = new URL(answer.getJSONObject("doc").getString("q2"));
        assertEquals(System.getProperty("surveyapp.s3.endpoint"), photo.getProtocol() + "://" + photo.getAuthority());
        assertArrayEquals(Files.readAllBytes(new File(picture.getPath()).toPath()), server().photo(photo.getPath()));
        // Once uploaded, no answers stay stored, and the type lookup for q2 of survey-2 gives null
        // as well.
        assertNull(new DBManager(app()).getAllAnswers());
        assertNull(new DBManager(app()).getTypeForId("q2", "survey-2"));
    }

    @Test
    public void syncSurveysListsFinishedSurveysAndKeepsThemWhenTheUploadFails() throws Exception {
        logIn(ANA, ANA_PASSWORD);
        DBManager db = new DBManager(app());
        // Storing answers for the first survey directly makes one finished survey for the list
        // without going through the screens.
        Survey survey = db.retrieveSurveys().get(0);
        db.storeAnswers(survey, new JSONObject().put("q1", "Corner shop"));
        SyncSurveys syncSurveys = Robolectric.buildActivity(SyncSurveys.class).setup().get();
        LinearLayout list = (LinearLayout) syncSurveys.findViewById(R.id.syncable_survey_list);
        assertEquals(1, list.getChildCount());
        // A row starts with the survey's title, here Market visit, followed by a line break.
        assertTrue(((TextView) list.getChildAt(0)).getText().toString().startsWith("Market visit\n"));

        // The working token is saved so that it can be put back for the retry.
        String token = storage().getToken();
        // The server answers an unknown token with 401, so this upload attempt fails.
        storage().setValue("nl.solmerel.surveyapp.token", "expired");
        View upload = syncSurveys.findViewById(R.id.upload_surveys);
        upload.performClick();
        // The spinner shows at once, while the upload button is hidden until the attempt ends; its
        // return to VISIBLE is what the wait watches.
        assertEquals(View.VISIBLE, syncSurveys.findViewById(R.id.progress_spinner).getVisibility());
        waitUntil(() -> upload.getVisibility() == View.VISIBLE);
        assertEquals("Sync failed. Please try again later", ShadowToast.getTextOfLatestToast());
        // After the failed attempt, the one stored answer is kept and the screen stays open.
        assertEquals(1, db.getAllAnswers().size());
        assertFalse(syncSurveys.isFinishing());

        storage().setValue("nl.solmerel.surveyapp.token", token);
        // A survey finished while the upload is on its way stays for the next one.
        JSONObject late = new JSONObject().put("q1", "Late shop");
        // The action runs inside the server's next sync request, before the posted body is read.
        // The late answer is thus stored while Corner shop is on its way, and only the sent answer
        // may be cleared.
        server().onNextSync(() -> db.storeAnswers(survey, late));
        upload.performClick();
        waitUntil(syncSurveys::isFinishing);
        assertEquals("Sync successful", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.getAllAnswers().size());
        assertEquals(late.toString(), db.getAllAnswers().get(0).getAnswer());
        JSONArray uploaded = server().uploadedAnswers(ANA);
        assertEquals("Corner shop", uploaded.getJSONObject(uploaded.length() - 1).getJSONObject("doc").getString("q1"));
    }

    @Test
    public void syncSurveysSaysWhenThereIsNothingToUpload() {
        SyncSurveys syncSurveys = Robolectric.buildActivity(SyncSurveys.class).setup().get();
        LinearLayout list = (LinearLayout) syncSurveys.findViewById(R.id.syncable_survey_list);
        // With no stored answers, the list's only row is the no_syncable_surveys text and the
        // upload button is gone.
        assertEquals(syncSurveys.getString(R.string.no_syncable_surveys), ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, syncSurveys.findViewById(R.id.upload_surveys).getVisibility());
    }
}
