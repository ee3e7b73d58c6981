/*
 * Robolectric tests of the home screen. Each test first logs in and syncs through SharedSteps,
 * then builds Main and waits for the sync-complete broadcast that follows its start. The tests
 * then check the greeting, the counter planks and their box colors, the menu, the home buttons and
 * location handling. To make the screen redraw, a test stores answers with DBManager or clears
 * tables, then sends the sync-complete broadcast by hand. mSyncs is shared between startMain and
 * the assertions, so it holds a count only after startMain has run.
 */
package nl.solmerel.getsurveyapp;

import static nl.solmerel.getsurveyapp.SharedSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import nl.solmerel.getsurveyapp.common.Utils;
import nl.solmerel.getsurveyapp.dboperations.DBManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Array from countSyncs whose element 0 grows by one for each sync-complete broadcast received
     * after startMain registered it.
     */
    private int[] mSyncs;

    /**
     * Opens the home screen and waits for the sync its resume starts.
     */
    private Main startMain() throws Exception {
        // The receiver is registered before the activity is built, so the broadcast from Main's
        // first sync cannot slip past uncounted and leave the wait below to time out.
        mSyncs = countSyncs();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // waitUntil keeps running the main looper while the sync's worker thread runs, and fails
        // after 1000 rounds of 20 ms, about 20 seconds.
        waitUntil(() -> mSyncs[0] == 1);
        return main;
    }

    /**
     * Each plank is an included layout holding its own TextView with id count, so the lookup goes
     * through the plank's view first.
     */
    private static String count(Main main, int plankId) {
        return ((TextView) main.findViewById(plankId).findViewById(R.id.count)).getText().toString();
    }

    /**
     * Compares boxes by the drawable resource the image was created from, which Robolectric's
     * shadow records, so results equal R.drawable ids.
     */
    private static int box(ImageView countBg) {
        return shadowOf(countBg.getDrawable()).getCreatedFromResId();
    }

    /**
     * Finds the count_bg image inside the given plank, for planks that share the included layout.
     */
    private static int box(Main main, int plankId) {
        return box((ImageView) main.findViewById(plankId).findViewById(R.id.count_bg));
    }

    @Test
    public void homeGreetsAndCountsAndRedrawsAfterASync() throws Exception {
        logIn(ANA, ANA_PASSWORD);
        Main main = startMain();
        assertEquals("Hello Ana!", text(main, R.id.welcome_user));
        assertEquals(View.GONE, main.findViewById(R.id.testing_layout).getVisibility());
        // In these checks a count above zero shows a green box and zero shows a gray one: 2
        // surveys green, 0 syncable gray, later 1 syncable green.
        assertEquals("2", count(main, R.id.plank_survey_count));
        assertEquals(R.drawable.box_green, box(main, R.id.plank_survey_count));
        assertEquals("0", count(main, R.id.syncable_survey_count_bg));
        assertEquals(R.drawable.box_gray, box(main, R.id.syncable_survey_count_bg));
        assertEquals(R.drawable.box_gray, box((ImageView) main.findViewById(R.id.finished_survey_count_bg)));
        assertEquals("2", count(main, R.id.plank_organization_count));

        DBManager db = new DBManager(app());
        // Storing answers for the first survey adds one finished survey that is also waiting to
        // sync.
        db.storeAnswers(db.retrieveSurveys().get(0), new JSONObject().put("q1", "Corner shop"));
        // Sending the broadcast directly redraws the counts without a real sync; idle delivers it
        // on the main looper.
        app().sendBroadcast(new Intent("nl.solmerel.surveyapp.intent.sync_complete"));
        idle();
        assertEquals("1", text(main, R.id.finished_survey_count));
        assertEquals("1", count(main, R.id.syncable_survey_count_bg));
        assertEquals(R.drawable.box_green, box(main, R.id.syncable_survey_count_bg));
        // While organizations remain, a sync-complete leaves the user on the home screen.
        assertNull(shadowOf(main).getNextStartedActivity());

        // A sync that leaves no organizations opens the organizations screen.
        db.clearOrganizationsTable();
        app().sendBroadcast(new Intent("nl.solmerel.surveyapp.intent.sync_complete"));
        idle();
        assertEquals("0", count(main, R.id.plank_organization_count));
        assertEquals(Organizations.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuRefreshesShowsInfoAndLogsOut() throws Exception {
        logIn(ANA, ANA_PASSWORD);
        Main main = startMain();
        View spinner = main.findViewById(R.id.progress_spinner);
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        waitUntil(() -> spinner.getVisibility() == View.GONE);
        // Two broadcasts: one from the start in startMain and one from the refresh; the spinner
        // shows while the refresh runs and hides once it ends.
        assertEquals(2, mSyncs[0]);

        shadowOf(main).clickMenuItem(R.id.menu_info);
        assertEquals(Info.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.menu_logout);
        // Logging out clears the stored token and the organizations table before Login opens and
        // Main finishes.
        assertNull(storage().getToken());
        assertEquals(0, new DBManager(app()).getOrganizationCount());
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeButtonsOpenTheirScreens() throws Exception {
        logIn(ANA, ANA_PASSWORD);
        Main main = startMain();
        // Parallel arrays: button i must start screen i. getNextStartedActivity consumes each
        // intent, so every round sees only the screen its own click started.
        int[] buttons = { R.id.pick_survey, R.id.sync, R.id.organizations, R.id.preferences };
        Class<?>[] screens = { SurveyList.class, SyncSurveys.class, Organizations.class, Preferences.class };
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void locationFixesAreKeptAndStoredWithFinishedSurveys() throws Exception {
        logIn(ANA, ANA_PASSWORD);
        // The permission and a first fix are in place before Main starts, so the fix is already
        // available when startMain returns.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix(52.09, 5.12));
        startMain();
        assertEquals(52.09, Utils.getLocation().getDouble("lat"), 0.0001);
        // The fix is also persisted in storage as a string under the location key.
        assertTrue(storage().getValue("nl.solmerel.surveyapp.location", "").contains("52.09"));

        // A later fix replaces the first: answers stored after it carry 51.44, 5.47 rather than
        // 52.09, 5.12.
        shadowOf(locationManager).simulateLocation(fix(51.44, 5.47));
        idle();
        DBManager db = new DBManager(app());
        db.storeAnswers(db.retrieveSurveys().get(0), new JSONObject().put("q1", "Corner shop"));
        // The stored answer's location is a JSON string with lat and lng fields.
        JSONObject stored = new JSONObject(db.getAllAnswers().get(0).getLocation());
        assertEquals(51.44, stored.getDouble("lat"), 0.0001);
        assertEquals(5.47, stored.getDouble("lng"), 0.0001);
    }

    /**
     * Builds a GPS-provider fix at the given coordinates, stamped with the current time.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
