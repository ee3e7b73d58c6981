/*
 * Tests of the organization picker. Its rows come from the organizations stored in the database,
 * by the login sync or directly by a test, and are read by index in org_list. The tests check that
 * only one radio is checked at a time, that Done saves the chosen id and name as the current
 * organization (which changes the home screen's survey count), the screen shown with no
 * organizations, and the static isDeletedFromServer check.
 */
package nl.solmerel.getsurveyapp;

import static nl.solmerel.getsurveyapp.SharedSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import nl.solmerel.getsurveyapp.dboperations.DBManager;
import nl.solmerel.getsurveyapp.models.Organization;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrganizationsTest {

    /**
     * Each child of org_list is one row whose radio has id org_selection; rows keep the order of
     * the stored organizations.
     */
    private static RadioButton radio(LinearLayout orgList, int i) {
        return (RadioButton) orgList.getChildAt(i).findViewById(R.id.org_selection);
    }

    @Test
    public void onePlankIsCheckedAndDoneMakesItCurrent() throws Exception {
        logIn(ANA, ANA_PASSWORD);
        Organizations organizations = Robolectric.buildActivity(Organizations.class).setup().get();
        LinearLayout orgList = (LinearLayout) organizations.findViewById(R.id.org_list);
        // The login sync stored two organizations for this user, and the first row starts checked.
        assertEquals(2, orgList.getChildCount());
        assertEquals("City Health Team", ((TextView) orgList.getChildAt(1).findViewById(R.id.org_name)).getText().toString());
        assertTrue(radio(orgList, 0).isChecked());
        assertFalse(radio(orgList, 1).isChecked());

        // Checking the second row unchecks the first, so at most one radio is checked.
        radio(orgList, 1).performClick();
        assertFalse(radio(orgList, 0).isChecked());
        assertTrue(radio(orgList, 1).isChecked());
        organizations.findViewById(R.id.done).performClick();
        assertTrue(organizations.isFinishing());
        // Done stores both the id and the name under the current_org keys and closes the screen.
        assertEquals("org-2", storage().getValue("nl.solmerel.surveyapp.current_org.id", null));
        assertEquals("City Health Team", storage().getValue("nl.solmerel.surveyapp.current_org.name", null));

        // The home screen's survey count follows the current organization.
        int[] syncs = countSyncs();
        // With the second organization current, the home plank shows 1 survey instead of the 2
        // shown for the first.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitUntil(() -> syncs[0] == 1);
        assertEquals("1", ((TextView) main.findViewById(R.id.plank_survey_count).findViewById(R.id.count)).getText().toString());
    }

    @Test
    public void organizationsSharingANameAreCheckedApart() throws Exception {
        // Two organizations with the same name and different ids, stored without logging in.
        // Choosing second then first must leave only the first checked and save o1, so rows are
        // told apart by id, not name.
        new DBManager(app()).storeOrganizations(new JSONArray("[{\"_id\": \"o1\", \"name\": \"Team\"}, {\"_id\": \"o2\", \"name\": \"Team\"}]"));
        Organizations organizations = Robolectric.buildActivity(Organizations.class).setup().get();
        LinearLayout orgList = (LinearLayout) organizations.findViewById(R.id.org_list);
        radio(orgList, 1).performClick();
        radio(orgList, 0).performClick();
        assertTrue(radio(orgList, 0).isChecked());
        assertFalse(radio(orgList, 1).isChecked());
        organizations.findViewById(R.id.done).performClick();
        assertEquals("o1", storage().getValue("nl.solmerel.surveyapp.current_org.id", null));
    }

    @Test
    public void withoutOrganizationsItOffersToCreateOne() {
        // With nothing stored, Done is hidden and the create link opens the portal's
        // new-organization page as a data intent.
        Organizations organizations = Robolectric.buildActivity(Organizations.class).setup().get();
        assertEquals(View.GONE, organizations.findViewById(R.id.done).getVisibility());
        organizations.findViewById(R.id.org_create_new).performClick();
        assertEquals("https://orgportal.example/orgs/new/", shadowOf(organizations).getNextStartedActivity().getDataString());
    }

    @Test
    public void isDeletedFromServerMatchesIdsIgnoringCase() {
        // isDeletedFromServer is true only when the list has entries and none matches the id,
        // ignoring case: b2 matches B2, c3 matches nothing, and an empty or null list gives false.
        ArrayList<Organization> organizations = new ArrayList<Organization>(Arrays.asList(
                new Organization(false, "a1", false, "A"), new Organization(false, "B2", false, "B")));
        assertFalse(Organizations.isDeletedFromServer("b2", organizations));
        assertTrue(Organizations.isDeletedFromServer("c3", organizations));
        assertFalse(Organizations.isDeletedFromServer("c3", new ArrayList<Organization>()));
        assertFalse(Organizations.isDeletedFromServer("c3", null));
    }
}
