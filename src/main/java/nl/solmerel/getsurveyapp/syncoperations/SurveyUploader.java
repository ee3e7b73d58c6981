/*
 * Runs a full sync and then an answer upload on a background thread, showing the progress layout
 * meanwhile and reporting the outcome to the caller's Handler. uploadAsyncSurveys sets a volatile
 * flag, so a call made while a run is active only shows a toast. uploadSurveys reads the status
 * that SyncManager leaves in a shared map and turns it into a message whose what is 1 for HTTP 200
 * and 0 otherwise.
 */
package nl.solmerel.getsurveyapp.syncoperations;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.HashMap;

import nl.solmerel.getsurveyapp.common.Utils;
import nl.solmerel.getsurveyapp.dboperations.DBManager;
import nl.solmerel.getsurveyapp.models.Answer;

public class SurveyUploader {

	private static final String TAG = SurveyUploader.class.getSimpleName();

	private Context mContext;
	private DBManager mDBManager;
	private View mProgressBarLayout;
	private Button mDoneBtn;

	private static final String ACCESS_KEY_ID = "YOUR_AWS_ACCESS_KEY_ID";
	private static final String SECRET_KEY = "YOUR_AWS_SECRET_KEY";
	private volatile boolean mIsUploading;
	
	public SurveyUploader(Context ctx, View progressbarLayout, Button doneBtn) {
		mContext = ctx;
		mDBManager = new DBManager(mContext);
		mProgressBarLayout = progressbarLayout;
		mDoneBtn = doneBtn;
	}
	
	/**
	 * Changes view visibility, so it belongs on the UI thread; the handler gets its result message
	 * from the worker thread.
	 */
	public void uploadAsyncSurveys(final Handler handler) {
		if(mIsUploading) {
			Utils.showToast(mContext, "Surveys are already being uploaded. Please wait!");
		} else {
			mProgressBarLayout.setVisibility(View.VISIBLE);
			mDoneBtn.setVisibility(View.GONE);

			// Set before the thread starts, so a second call made right after this one already
			// sees it and is turned away.
			mIsUploading = true;
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						new SyncManager(mContext).syncAll();
						uploadSurveys(handler);
					} finally {
						mIsUploading = false;
					}
				}
			});
			t.start();
		}
	}
	private void uploadSurveys(Handler handler) {
		SyncManager syncMgr = new SyncManager(mContext);
		HashMap<String, Object> outputData = new HashMap<String, Object>();
		
		syncMgr.uploadSurveyAnswers(outputData);
		
		Message msg = new Message();
		Bundle b = new Bundle();
		
		// With no status key, what keeps its default of 0 and the bundle stays empty, so the
		// handler sees a failure with no status.
		if (outputData.containsKey("status")) {
			int httpStatus = (Integer) outputData.get("status");
			// Only a 200 response clears the answers sent, and the questions once no answer is
			// left; any other status keeps them and passes the status on in the bundle. An answer
			// stored during the upload stays for the next one.
			if(httpStatus == 200) {
				mDBManager.deleteAnswers((ArrayList<Answer>) outputData.get("answers"));
				if (mDBManager.getTakenSurveyCount() == 0) {
					mDBManager.deleteAllQuestions();
				}
				// The bundle carries no status on success; only the failure branch adds one.
				msg.what = 1;
			} else {
				Log.v(TAG, "#uploadSurveys Sync failed");
				msg.what = 0;
				b.putInt("status", httpStatus);
			}
		}
		msg.setData(b);
		handler.sendMessage(msg);
	}
}
