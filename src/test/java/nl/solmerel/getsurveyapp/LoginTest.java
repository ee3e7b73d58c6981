/*
 * Robolectric tests of the launcher Login screen. They cover its input checks and a successful
 * login that stores the token, username and organisation and opens Main. They also cover a wrong
 * password, no network, each branch of onLoginFinished, and the sign-up and forgot-password links.
 * A user who is already logged in is sent straight to Main. countSyncs tallies sync runs so a test
 * can wait for background work before it asserts.
 */
package nl.solmerel.getsurveyapp;

import static nl.solmerel.getsurveyapp.SharedSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Calls server() first on every start, checks that the launcher intent targets Login, then
     * fully sets up that activity.
     */
    private Login start() {
        server();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(Login.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(Login.class, launch).setup().get();
    }

    /**
     * Fills both fields and presses login; the caller checks what follows on the returned
     * activity.
     */
    private Login tryLogIn(String username, String password) {
        Login login = start();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.passwd)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    /**
     * Null when no dialog has been shown; otherwise the message of the latest one.
     */
    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void launcherScreenAsksForAnEmail() {
        // An empty email is rejected on its own, and a given email with an empty password gets the
        // password message.
        tryLogIn("", "secret");
        assertEquals("Please enter valid email", alertMessage());
        tryLogIn(ANA, "");
        assertEquals("Please enter valid password", alertMessage());
    }

    @Test
    public void loggingInStoresTheUserSyncsAndOpensMain() throws Exception {
        int[] syncs = countSyncs();
        Login login = tryLogIn(ANA, ANA_PASSWORD);
        // The spinner shows right after the click, while the login is under way.
        assertEquals(View.VISIBLE, login.findViewById(R.id.progress_spinner).getVisibility());
        // The first sync, started by the login, marks the point where the stored values can be
        // checked.
        waitUntil(() -> syncs[0] == 1);
        assertTrue(login.isFinishing());
        assertEquals("org-1", storage().getValue("nl.solmerel.surveyapp.current_org.id", null));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertNotNull(storage().getToken());
        assertEquals(ANA, storage().getValue("nl.solmerel.surveyapp.username", null));

        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        // Opening Main starts a second sync before the greeting is checked.
        waitUntil(() -> syncs[0] == 2);
        assertEquals("Hello Ana!", text(main, R.id.welcome_user));

        // A logged-in user skips the login screen.
        Intent skipped = shadowOf(start()).getNextStartedActivity();
        assertEquals(Main.class.getName(), skipped.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        Login login = tryLogIn(ANA, "wrong");
        // The login button becoming visible again marks the end of the failed attempt.
        waitUntil(() -> login.findViewById(R.id.login).getVisibility() == View.VISIBLE);
        assertEquals("Invalid email or password", alertMessage());
        // A failed login stores no token and opens no screen.
        assertNull(storage().getToken());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void offlineShowsNoInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Login shows the no-internet toast and keeps its button visible.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Login login = tryLogIn(ANA, ANA_PASSWORD);
        assertEquals(login.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login).getVisibility());
    }

    @Test
    public void loginResultBranches() throws Exception {
        Login login = start();
        HashMap<String, Object> result = new HashMap<String, Object>();
        // Status 503 gives the generic server-error message.
        result.put("status", 503);
        login.onLoginFinished(result);
        assertEquals("Server error occurred", alertMessage());

        // A failing status shows the server's message when one is given, and the fixed retry
        // message when it is not.
        result.put("status", 403);
        result.put("message", "Account locked");
        login.onLoginFinished(result);
        assertEquals("Account locked", alertMessage());

        result.remove("message");
        login.onLoginFinished(result);
        assertEquals("Error while logggin you in. Please try again", alertMessage());

        // A null result also gives the retry message and stores no token.
        login.onLoginFinished(null);
        assertEquals("Error while logggin you in. Please try again", alertMessage());
        assertNull(storage().getToken());

        int[] syncs = countSyncs();
        // 201 counts as success: the token is stored, a sync runs and Main is started.
        result.put("status", 201);
        result.put("token", "t-201");
        result.put("name", "Cleo Field");
        login.onLoginFinished(result);
        assertEquals("t-201", storage().getToken());
        waitUntil(() -> syncs[0] == 1);
        assertEquals(Main.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpAndForgotPasswordOpenTheBrowser() {
        // Both links open web addresses in a browser, not screens of the app.
        Login login = start();
        login.findViewById(R.id.signup).performClick();
        assertEquals("https://portal.example/", shadowOf(login).getNextStartedActivity().getDataString());
        login.findViewById(R.id.forgot_passwd).performClick();
        assertEquals("https://portal.example/users/forgot-password", shadowOf(login).getNextStartedActivity().getDataString());
    }
}
