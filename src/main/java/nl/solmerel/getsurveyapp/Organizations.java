/*
 * Lets the user pick the current organization from those stored by DBManager, one inflated plank
 * per organization in org_list. The name text, the plank and its radio button all carry the same
 * Organization as their tag and share onOrgClicked, which keeps only one radio checked. Done saves
 * the checked plank's ID and name through StorageManager as the current organization and closes
 * the screen. With no organizations an empty-state view replaces the list, Done is hidden, and a
 * create button opens a web page. isDeletedFromServer checks whether a stored organization ID is
 * still in a given list.
 */
package nl.solmerel.getsurveyapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import nl.solmerel.getsurveyapp.common.StorageManager;
import nl.solmerel.getsurveyapp.common.Utils;
import nl.solmerel.getsurveyapp.dboperations.DBManager;
import nl.solmerel.getsurveyapp.models.Organization;

public class Organizations extends SurveyAppFragmentActivity {
	private static final String TAG = Organizations.class.getSimpleName();
	private DBManager mDBManager;
	private Context mContext;
	/**
	 * Static so the static setCurrentOrganization methods can write; onCreate or the two-argument
	 * overload must set it before setCurrentOrganization(Organization) is called.
	 */
	private static StorageManager mStorageManager;

	/**
	 * Shared by the name, the plank and the radio button; all three carry the same Organization
	 * tag, so a click on any of them selects that organization.
	 */
	private View.OnClickListener onOrgClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Organization organization = ((Organization) v.getTag());
			uncheckOtherRadioButtons(organization);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.organizations);
		// This class's own mContext hides the base field of the same name and is set here before
		// the managers are built from it.
		mContext = this;
		mDBManager = new DBManager(mContext);
		mStorageManager = new StorageManager(mContext);

		showOrganizations();
		initDoneClicked();
	}
	private void initDoneClicked() {
		View doneBtn = findViewById(R.id.done);
		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentOrganizationFromUI();
				finish();
			}
		});
	}
	/**
	 * uncheckOtherRadioButtons keeps at most one radio checked, so at most one organization is
	 * saved; with none checked the stored choice stays as it was. Done is hidden in the empty
	 * state, so this only walks organization planks.
	 */
	protected void setCurrentOrganizationFromUI() {
		LinearLayout orgList = (LinearLayout) findViewById(R.id.org_list);
		for (int i = 0; i < orgList.getChildCount(); i++) {
			View orgPlank = orgList.getChildAt(i);
			RadioButton currentOrg = (RadioButton) orgPlank.findViewById(R.id.org_selection);
			if (currentOrg.isChecked()) {
				Organization organization = (Organization) orgPlank.getTag();
				setCurrentOrganization(organization);
			}
		}
	}
	/**
	 * The radio buttons sit in separate planks rather than a RadioGroup, so exclusivity is kept
	 * here: only the plank tagged with the clicked organization is checked. Untagged children are
	 * skipped.
	 */
	protected void uncheckOtherRadioButtons(Organization org) {
		LinearLayout plankParent = (LinearLayout) findViewById(R.id.org_list);
		for (int i = 0; i < plankParent.getChildCount(); i++) {
			View plank = plankParent.getChildAt(i);
			Organization plankOrg = (Organization) plank.getTag();
			if (plankOrg == null || org == null)
				continue;
			RadioButton radioButton = (RadioButton) plank.findViewById(R.id.org_selection);
			// Compares by reference; this works because each plank and its children are tagged
			// with the same Organization instance.
			if (plankOrg == org) {
				radioButton.setChecked(true);
			} else {
				radioButton.setChecked(false);
			}
		}
	}
	/**
	 * A null organization is only logged, and the stored values stay as they were.
	 */
	public static void setCurrentOrganization(Organization org) {
		if (org != null)
			setCurrentOrganization(org.getID(), org.getName());
		else
			Log.e(TAG, "#setCurrentOrganization org is null");
	}
	private static void setCurrentOrganization(String orgID, String orgName) {
		Log.v(TAG, "#setCurrentOrganization orgID: " + orgID + " orgName: " + orgName);
		mStorageManager.setValue("nl.solmerel.surveyapp.current_org.id", orgID);
		mStorageManager.setValue("nl.solmerel.surveyapp.current_org.name", orgName);
	}
	/**
	 * Lets callers without this activity supply storage; it replaces the static StorageManager
	 * before saving.
	 */
	public static void setCurrentOrganization(Organization organization, StorageManager storageManager) {
		mStorageManager = storageManager;
		setCurrentOrganization(organization);
	}
	private void showOrganizations() {
		ArrayList<Organization> orgs = mDBManager.retrieveOrganizations();
		LinearLayout orgList = (LinearLayout) findViewById(R.id.org_list);
		if (orgs == null || orgs.size() == 0) {
			hideDoneButton();
			showNoOrganizationUI();
			initCreateNewBtn();
		} else {
			for (int i = 0; i < orgs.size(); i++) {
				Organization organization = orgs.get(i);
				// Stored values are read again on each pass, so once the first pass saves a
				// default, later passes see it.
				String currentOrgID = mStorageManager.getValue("nl.solmerel.surveyapp.current_org.id", null);
				String currentOrgName = mStorageManager.getValue("nl.solmerel.surveyapp.current_org.name", null);
				// Sets a default on first use, e.g. orgs [A, B] with nothing stored: pass 0 saves
				// A, pass 1 reads A back and writes it again; in all other cases the stored pair
				// is rewritten unchanged.
				if (i == 0 && currentOrgID == null && currentOrgName == null) {
					Log.v(TAG, "#showOrganizations setting 0th as default");
					setCurrentOrganization(organization);
				} else {
					Log.v(TAG, "#showOrganizations setting " + currentOrgName + " default");
					setCurrentOrganization(currentOrgID, currentOrgName);
				}
				View orgPlank = getLayoutInflater().inflate(R.layout.organization_plank, null);
				View radioButton = orgPlank.findViewById(R.id.org_selection);
				String name = organization.getName();
				TextView tv = (TextView) orgPlank.findViewById(R.id.org_name);
				tv.setText(name);
				tv.setTag(organization);
				tv.setOnClickListener(onOrgClicked);
				orgPlank.setTag(organization);
				orgPlank.setOnClickListener(onOrgClicked);
				radioButton.setTag(organization);
				radioButton.setOnClickListener(onOrgClicked);
				// The first plank gets rounded top corners, the last rounded bottom, the rest
				// none; a single organization matches i == 0 and gets only the top rounding.
				if (i == 0)
					Utils.setBackground(orgPlank, mContext.getResources().getDrawable(R.drawable.rounded_top));
				else if (i == orgs.size() - 1)
					Utils.setBackground(orgPlank, mContext.getResources().getDrawable(R.drawable.rounded_bottom));
				else
					Utils.setBackground(orgPlank, mContext.getResources().getDrawable(R.drawable.rounded_none));
				RadioButton currentOrg = (RadioButton) orgPlank.findViewById(R.id.org_selection);
				// Runs after the default is saved, so on first use plank 0 shows as checked; IDs
				// are compared ignoring case.
				setSavedChecked(currentOrg, organization);
				orgList.addView(orgPlank);
			}
		}
	}
	private void initCreateNewBtn() {
		View createNewBtn = findViewById(R.id.org_create_new);
		createNewBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://orgportal.example/orgs/new/"));
				startActivity(browserIntent);
			}
		});
	}
	private void hideDoneButton() {
		View doneBtn = findViewById(R.id.done);
		if (doneBtn != null) {
			doneBtn.setVisibility(View.GONE);
		}
	}
	private void showNoOrganizationUI() {
		LinearLayout parent = (LinearLayout) findViewById(R.id.org_list);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View noOrgUi = inflater.inflate(R.layout.organizations_none, null);
		// Clears the list before adding the placeholder so it appears alone.
		parent.removeAllViews();
		parent.addView(noOrgUi);
	}
	private void setSavedChecked(RadioButton currentOrg, Organization organization) {
		String savedOrgId = mStorageManager.getValue("nl.solmerel.surveyapp.current_org.id", null);
		if (savedOrgId != null && organization.getID() != null && organization.getID().equalsIgnoreCase(savedOrgId)) {
			currentOrg.setChecked(true);
		} else {
			currentOrg.setChecked(false);
		}
	}
	/**
	 * An empty or null list returns false, so it never counts as a deletion; otherwise the result
	 * is true unless some ID matches ignoring case, e.g. "ab12" in ["AB12", "x"] gives false, and
	 * a null currentOrgID with a non-empty list gives true.
	 */
	public static boolean isDeletedFromServer(String currentOrgID, ArrayList<Organization> organizations) {
		boolean isDeleted = false;
		if (organizations == null || organizations.size() == 0) {
			isDeleted = false;
		} else {
			isDeleted = true;
			for (Organization org : organizations) {
				String id = org.getID();
				if (id.equalsIgnoreCase(currentOrgID)) {
					isDeleted = false;
				}
			}
		}
		return isDeleted;
	}
}
