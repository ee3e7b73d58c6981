package nl.solmerel.getsurveyapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import nl.solmerel.getsurveyapp.common.Constants;
import nl.solmerel.getsurveyapp.common.StorageManager;
import nl.solmerel.getsurveyapp.restapi.SurveyAppNetworkManager;
import nl.solmerel.getsurveyapp.syncoperations.SyncManager;
import nl.solmerel.polypicker.ImagePickerActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import surveyserver.SurveyServer;

/**
 * Shared steps of the tests: the local server, a logged-in user and waiting for worker threads.
 */
final class SharedSteps {

    static final String ANA = "ana.lopez@mail.example";
    static final String ANA_PASSWORD = "ana-secret-1";
    static final String BEN = "ben.carter@mail.example";
    static final String BEN_PASSWORD = "ben-secret-2";

    private SharedSteps() {
    }

    /**
     * The local server; starting it points the app's settings at it.
     */
    static SurveyServer server() {
        return SurveyServer.start();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static StorageManager storage() {
        return new StorageManager(app());
    }

    /**
     * Logs in with the app's own client, stores what Login stores and syncs, as Login does.
     */
    static void logIn(String username, String password) throws Exception {
        server();
        HashMap<String, Object> output = new HashMap<String, Object>();
        new SurveyAppNetworkManager(Constants.APP_DEFAULT_AUTH_TOKEN, "tests").login(
                new JSONObject().put("username", username).put("password", password), output);
        storage().setValue("nl.solmerel.surveyapp.token", (String) output.get("token"));
        storage().setValue("nl.solmerel.surveyapp.name", (String) output.get("name"));
        new SyncManager(app()).syncAll();
        idle();
    }

    /**
     * Counts the sync-complete broadcasts from now on, so a test can wait for the syncs it starts.
     */
    static int[] countSyncs() {
        final int[] count = { 0 };
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                count[0]++;
            }
        }, new IntentFilter("nl.solmerel.surveyapp.intent.sync_complete"));
        return count;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while the app's worker threads go on.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    /**
     * Plays the camera app for the picker: writes a small image where the capture intent asks and
     * answers OK. Returns the picture's file.
     */
    static File answerCamera(ImagePickerActivity picker) throws IOException {
        picker.findViewById(nl.solmerel.polypicker.R.id.take_picture).performClick();
        Intent capture = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File picture = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        InputStream image = app().getResources().openRawResource(R.drawable.box_green);
        Files.copy(image, picture.toPath());
        image.close();
        shadowOf(picker).receiveResult(capture, Activity.RESULT_OK, null);
        return picture;
    }

    /**
     * Answers the assignment question that surveys shows with one camera picture, through the
     * picker. Returns the picker.
     */
    static ImagePickerActivity answerWithPicture(Surveys surveys) throws IOException {
        surveys.findViewById(R.id.take_picture).performClick();
        Intent pick = shadowOf(surveys).getNextStartedActivityForResult().intent;
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        answerCamera(picker);
        picker.findViewById(nl.solmerel.polypicker.R.id.action_btn_done).performClick();
        shadowOf(surveys).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        return picker;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
