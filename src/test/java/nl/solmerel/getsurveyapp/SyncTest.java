/*
 * Checks, under Robolectric, that a login sync fills the local database with the user's surveys
 * and organizations, picks a current organization and copies the auto-sync setting. It also checks
 * that a sync with a bad token keeps the organizations but turns auto-sync off. Results are read
 * back through DBManager and the app's stored settings.
 */
package nl.solmerel.getsurveyapp;

import static nl.solmerel.getsurveyapp.SharedSteps.*;
import static org.junit.Assert.*;

import nl.solmerel.getsurveyapp.dboperations.DBManager;
import nl.solmerel.getsurveyapp.syncoperations.SyncManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Passes null as the fallback, so a missing setting reads as null.
     */
    private static String currentOrganization() {
        return storage().getValue("nl.solmerel.surveyapp.current_org.id", null);
    }

    @Test
    public void syncStoresTheUsersDataAndKeepsACurrentOrganization() throws Exception {
        logIn(ANA, ANA_PASSWORD);
        DBManager db = new DBManager(app());
        assertEquals(3, db.retrieveSurveys().size());
        assertEquals(2, db.getOrganizationCount());
        assertEquals("org-1", currentOrganization());
        assertEquals("Field Research", storage().getValue("nl.solmerel.surveyapp.current_org.name", null));
        // Reading with -1 as the fallback makes a missing setting fail both this check for 1 and
        // the later checks for 0.
        assertEquals(1, storage().getIntValue("nl.solmerel.surveyapp.preference.auto_sync", -1));

        // A current organization the server still has stays current.
        storage().setValue("nl.solmerel.surveyapp.current_org.id", "org-2");
        // Syncs again without a new login, so only the choice stored just above can keep org-2
        // current.
        new SyncManager(app()).syncAll();
        assertEquals("org-2", currentOrganization());

        // Another user's sync replaces an organization that is not theirs with their first one.
        logIn(BEN, BEN_PASSWORD);
        assertEquals("org-3", currentOrganization());
        assertEquals(1, db.getSurveyCountByOrganizationId("org-3"));
        assertEquals(0, storage().getIntValue("nl.solmerel.surveyapp.preference.auto_sync", -1));
    }

    @Test
    public void aFailedSyncKeepsOrganizationsAndTurnsAutoSyncOff() throws Exception {
        logIn(ANA, ANA_PASSWORD);
        // A token the server never issued makes each authorized request of syncAll fail.
        storage().setValue("nl.solmerel.surveyapp.token", "not-issued");
        new SyncManager(app()).syncAll();
        DBManager db = new DBManager(app());
        // After the failed sync, retrieveSurveys gives null rather than an empty list, while the
        // organizations stored by the login sync stay.
        assertNull(db.retrieveSurveys());
        assertEquals(2, db.getOrganizationCount());
        assertEquals("org-1", currentOrganization());
        assertEquals(0, storage().getIntValue("nl.solmerel.surveyapp.preference.auto_sync", -1));
    }
}
