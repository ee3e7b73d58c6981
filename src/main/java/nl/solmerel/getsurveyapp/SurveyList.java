/*
 * Lists the surveys stored for the current organisation and opens one when tapped. On every
 * onStart it reads the organisation name and id from StorageManager, loads that organisation's
 * surveys from DBManager and rebuilds the list. Each row is a text view tagged with its Survey,
 * and one shared click listener starts Surveys with that survey's id. A null or empty result
 * replaces the list with a no-surveys layout and wires a create-new button that opens a web page
 * in the browser.
 */
package nl.solmerel.getsurveyapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import nl.solmerel.getsurveyapp.common.StorageManager;
import nl.solmerel.getsurveyapp.common.SurveyAppTextView;
import nl.solmerel.getsurveyapp.common.Utils;
import nl.solmerel.getsurveyapp.dboperations.DBManager;
import nl.solmerel.getsurveyapp.models.Survey;

public class SurveyList extends SurveyAppFragmentActivity {

    private static final String TAG = SurveyList.class.getSimpleName();

    private DBManager mDBManager;

    private StorageManager mStorageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.survey_list);
        mContext = this;
        mStorageManager = new StorageManager(mContext);
        mDBManager = new DBManager(mContext);
    }

    /**
     * One listener serves every row: it reads the Survey from the clicked view's tag and passes
     * its id as the _id extra. A tag that is not a Survey raises ClassCastException, which is only
     * printed, so nothing opens.
     */
    private View.OnClickListener mSurveyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                Survey survey = (Survey) v.getTag();
                Intent i = new Intent(mContext, Surveys.class);
                Log.v(TAG, "#onClick surveyID: " + survey.getID());
                i.putExtra("_id", survey.getID());
                startActivity(i);
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void showSurveys(ArrayList<Survey> surveys) {
        LinearLayout surveyList = (LinearLayout) ((Activity) mContext)
                .findViewById(R.id.survey_list);
        // Old rows are cleared first because onStart rebuilds the list on every visit.
        surveyList.removeAllViews();
        if (surveys == null || surveys.size() == 0) {
            showNoSurveysUI();
            initCreateNewSurveysButton();
            return;
        }

        for (int i = 0; i < surveys.size(); i++) {
            Survey survey = surveys.get(i);
            String name = survey.getName();
            SurveyAppTextView tv = new SurveyAppTextView(mContext);
            tv.setPadding(0, 15, 0, 15);
            tv.setTextSize(17);
            // Rounded corners depend on position: the first row gets the top shape, the last the
            // bottom one, others none. With one survey, i = 0 takes the first branch, so the lone
            // row is only top-rounded; with two, the rows get top and then bottom.
            if (i == 0) {
                Utils.setBackground(tv, mContext.getResources().getDrawable(
                        R.drawable.rounded_top));
            } else if (i == (surveys.size() - 1)) {
                Utils.setBackground(tv, mContext.getResources().getDrawable(
                        R.drawable.rounded_bottom));
            } else {
                Utils.setBackground(tv, mContext.getResources().getDrawable(
                        R.drawable.rounded_none));
            }
            tv.setText(name);
            tv.setTextColor(Color.parseColor("#4DB44A"));
            tv.setTag(survey);
            tv.setOnClickListener(mSurveyClickListener);
            surveyList.addView(tv);
        }
    }

    /**
     * Called right after showNoSurveysUI has put the no-surveys layout into the list.
     */
    private void initCreateNewSurveysButton() {
        View createNewSurvey = findViewById(R.id.survey_create_new);
        createNewSurvey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://forms.example/new/"));
                startActivity(browserIntent);
            }
        });
    }

    private void showNoSurveysUI() {
        LinearLayout surveyList = (LinearLayout) ((Activity) mContext)
                .findViewById(R.id.survey_list);
        // Inflated without a parent, so the root's XML layout parameters are not applied;
        // removeAllViews then leaves only this placeholder.
        View noOrgUi = ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.surveys_none, null);
        surveyList.removeAllViews();
        surveyList.addView(noOrgUi);
    }

    public void showOrganizationName() {

        // With no stored name nothing is set, and the view keeps its layout text.
        String orgName = mStorageManager.getValue(
                "nl.solmerel.surveyapp.current_org.name", null);
        if (!TextUtils.isEmpty(orgName)) {
            TextView orgNameTxtView = (TextView) findViewById(R.id.organization_name);
            orgNameTxtView.setText(orgName);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        showOrganizationName();
        getSurveys();
    }

    private void getSurveys() {
        // The id defaults to null when none is stored and is passed to DBManager as-is.
        String organizationId = mStorageManager.getValue(
                "nl.solmerel.surveyapp.current_org.id", null);

        ArrayList<Survey> surveys = mDBManager
                .getSurveysByOrganizationId(organizationId);

        showSurveys(surveys);
    }

}
