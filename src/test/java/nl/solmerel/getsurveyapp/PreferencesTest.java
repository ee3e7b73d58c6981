/*
 * Tests of the preferences screen and of StorageManager. The auto-sync checkbox shows the stored
 * value. Done stores it as an int, 1 for on and 0 for off, then waits for the server: on success
 * it shows a toast, closes the screen, and the server holds the new value for the user. When the
 * server refuses or never answers, a failure toast shows and the screen stays open. StorageManager
 * is checked for strings, ints, missing keys and clearing.
 */
package nl.solmerel.getsurveyapp;

import static nl.solmerel.getsurveyapp.SharedSteps.*;
import static org.junit.Assert.*;

import android.widget.CheckBox;

import nl.solmerel.getsurveyapp.common.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * Opens Preferences, checks that it shows the stored value, sets the opposite and saves it.
     */
    private void toggleAutoSync(boolean shown) throws Exception {
        Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
        CheckBox autoSync = (CheckBox) preferences.findViewById(R.id.auto_sync);
        assertEquals(shown, autoSync.isChecked());
        autoSync.setChecked(!shown);
        preferences.findViewById(R.id.preference_done).performClick();
        // This is checked right after the click, before the wait: the checkbox is set to the
        // opposite of shown, so shown false expects 1 and shown true expects 0.
        assertEquals(shown ? 0 : 1, storage().getIntValue(Preferences.PREF_AUTO_SYNC, -1));
        // The screen closes only once the save's worker thread has the server's answer, so the
        // main looper must keep running until then.
        waitUntil(preferences::isFinishing);
        assertEquals("Preference saved", ShadowToast.getTextOfLatestToast());
        assertEquals(!shown, server().autoSync(BEN));
    }

    @Test
    public void autoSyncIsShownStoredAndSentToTheServer() throws Exception {
        logIn(BEN, BEN_PASSWORD);
        // The user starts with auto-sync off, so the first run turns it on and the second turns it
        // back off.
        toggleAutoSync(false);
        toggleAutoSync(true);
    }

    @Test
    public void aSaveTheServerRefusesOrNeverAnswersSaysItFailed() throws Exception {
        logIn(BEN, BEN_PASSWORD);
        // Replacing the token with one the server refuses makes the save fail.
        storage().setValue("nl.solmerel.surveyapp.token", "expired");
        Boolean before = server().autoSync(BEN);
        Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
        ((CheckBox) preferences.findViewById(R.id.auto_sync)).setChecked(!before);
        preferences.findViewById(R.id.preference_done).performClick();
        waitUntil(() -> "Failed to save preference. Please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(preferences.isFinishing());
        assertEquals(before, server().autoSync(BEN));

        // Clearing toasts keeps the next wait from matching the failure toast already shown by the
        // first attempt.
        ShadowToast.reset();
        // With requests dropped the server never answers. The finally block turns answering back
        // on even if the wait times out.
        server().dropRequests(true);
        try {
            preferences.findViewById(R.id.preference_done).performClick();
            waitUntil(() -> "Failed to save preference. Please try again".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server().dropRequests(false);
        }
        assertFalse(preferences.isFinishing());
    }

    @Test
    public void storageKeepsStringsAndInts() {
        StorageManager storage = storage();
        assertEquals("none", storage.getValue("key", "none"));
        storage.setValue("key", "value");
        storage.setValue("number", 7);
        // A new StorageManager reads the value back, so values persist beyond one instance.
        assertEquals("value", new StorageManager(app()).getValue("key", null));
        assertEquals(7, storage.getIntValue("number", 0));
        // Storing a null string makes the key read as missing again, returning the default.
        storage.setValue("key", (String) null);
        assertEquals("none", storage.getValue("key", "none"));
        // clearStorage removes ints as well as strings.
        storage.clearStorage();
        assertEquals(0, storage.getIntValue("number", 0));
    }
}
