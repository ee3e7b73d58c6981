/*
 * Shows each finished survey stored by DBManager as one line with its name and the time it was
 * taken, and uploads them when the button is pressed. The upload only starts when a network is
 * connected. SurveyUploader and SurveyUploaderHandler both get the same spinner and button views.
 * The upload is given a Handler whose callback comes from SurveyUploaderHandler. With no finished
 * surveys, a notice replaces the list and the button is hidden.
 */
package nl.solmerel.getsurveyapp;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import nl.solmerel.getsurveyapp.common.SurveyAppTextView;
import nl.solmerel.getsurveyapp.common.Utils;
import nl.solmerel.getsurveyapp.dboperations.DBManager;
import nl.solmerel.getsurveyapp.syncoperations.SurveyUploader;
import nl.solmerel.getsurveyapp.syncoperations.SyncableSurvey;

/**
 * Lists the finished surveys and uploads them.
 */
public class SyncSurveys extends SurveyAppFragmentActivity {

    private static final String TAG = SyncSurveys.class.getSimpleName();

    private SurveyUploader mSurveyUploader;

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_surveys);

        View progressSpinner = findViewById(R.id.progress_spinner);
        Button uploadBtn = (Button) findViewById(R.id.upload_surveys);
        mSurveyUploader = new SurveyUploader(mContext, progressSpinner, uploadBtn);
        // The Handler is built on the main thread, so any message sent to it is handled there by
        // SurveyUploaderHandler's callback.
        mHandler = new Handler(new SurveyUploaderHandler(this, progressSpinner, uploadBtn).callback);

        uploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no active, connected network, only a toast appears and nothing is uploaded.
                if (Utils.isInternetAvailable(mContext)) {
                    mSurveyUploader.uploadAsyncSurveys(mHandler);
                } else {
                    Utils.showToast(mContext, getString(R.string.no_internet));
                }
            }
        });

        // Runs after the listener is set, so hiding the button here also leaves it unclickable
        // when nothing is waiting.
        showSyncableSurveys(uploadBtn);
    }

    /**
     * One line per finished survey, its name and when it was taken. With none, says so and hides
     * the upload button.
     */
    private void showSyncableSurveys(View uploadBtn) {
        LinearLayout surveyList = (LinearLayout) findViewById(R.id.syncable_survey_list);
        ArrayList<SyncableSurvey> surveys = new DBManager(mContext).getSyncableSurveys();
        // A null list and an empty list are handled alike.
        if (surveys == null || surveys.size() == 0) {
            TextView tv = new SurveyAppTextView(mContext);
            tv.setText(R.string.no_syncable_surveys);
            surveyList.addView(tv);
            uploadBtn.setVisibility(View.GONE);
            return;
        }
        // One formatter for all lines, in the device's locale.
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        for (SyncableSurvey survey : surveys) {
            TextView tv = new SurveyAppTextView(mContext);
            tv.setPadding(0, 15, 0, 15);
            tv.setTextSize(17);
            // getSurveyTime holds epoch milliseconds as a string; for example "1000" is one second
            // past the epoch, and a non-numeric value makes Long.parseLong throw.
            tv.setText(survey.getSurveyName() + "\n"
                    + dateFormat.format(new Date(Long.parseLong(survey.getSurveyTime()))));
            surveyList.addView(tv);
        }
    }
}
