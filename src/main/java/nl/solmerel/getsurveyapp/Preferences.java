/*
 * Edits the auto-sync preference. The checkbox starts from the stored int, which defaults to yes.
 * Done stores the choice locally, then sends it to the server on a worker thread through
 * SurveyAppNetworkManager.setPreferences. mHandler receives 1 on success, shows a toast and
 * closes, or 0 on failure and shows the Done button again for a retry. The local value is written
 * before the server call, so it stays saved even when the call fails.
 */
package nl.solmerel.getsurveyapp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import java.util.HashMap;

import nl.solmerel.getsurveyapp.common.StorageManager;
import nl.solmerel.getsurveyapp.common.Utils;
import nl.solmerel.getsurveyapp.restapi.SurveyAppNetworkManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Preferences extends SurveyAppFragmentActivity {
	private static final String TAG = Preferences.class.getSimpleName();
	private SurveyAppNetworkManager mNetworkMgr;
	private StorageManager mStorageManager;
	private ProgressBar mProgressBar;
	private View mDoneBtn;

	public static final String PREF_AUTO_SYNC = "nl.solmerel.surveyapp.preference.auto_sync";
	public static final int PREF_AUTO_SYNC_NO = 0;
	public static final int PREF_AUTO_SYNC_YES = 1;
	/**
	 * With nothing stored the checkbox shows as checked.
	 */
	public static final int DEFAULT_AUTO_SYNC = PREF_AUTO_SYNC_YES;

	/**
	 * Message 1 means setPreferences succeeded and 0 means it failed; both restore the spinner and
	 * Done button before the toast.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mProgressBar.setVisibility(View.GONE);
				mDoneBtn.setVisibility(View.VISIBLE);
				Utils.showToast(mContext, "Failed to save preference. Please try again");
				break;
			case 1:
				mProgressBar.setVisibility(View.GONE);
				mDoneBtn.setVisibility(View.VISIBLE);
				Utils.showToast(mContext, "Preference saved");
				finish();
				break;
			}
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);
		mStorageManager = new StorageManager(mContext);
		mNetworkMgr = new SurveyAppNetworkManager(mStorageManager.getToken(), Utils.getUserAgent(mContext));
		mProgressBar = (ProgressBar) findViewById(R.id.progress_spinner);
		mDoneBtn = findViewById(R.id.preference_done);

		showSavedPreference();
		initDoneButton();
	}
	private void initDoneButton() {
		mDoneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Offline, nothing is saved locally or sent, and only a toast is shown.
				if (Utils.isInternetAvailable(mContext)) {
					CheckBox autoSync = (CheckBox) findViewById(R.id.auto_sync);
					if (autoSync.isChecked()){
					    setAutoSync(PREF_AUTO_SYNC_YES);
					} else {
					    setAutoSync(PREF_AUTO_SYNC_NO);
					}
					setPreferenceOnServer();
				} else {
					Utils.showToast(mContext, getString(R.string.no_internet));
				}
			}
		});
	}

	protected void setPreferenceOnServer() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				CheckBox autoSyncChkBox = (CheckBox) findViewById(R.id.auto_sync);
				JSONObject inputData = new JSONObject();
				try {
					// The request body is {"autoSync": true} or {"autoSync": false}, read from the
					// checkbox when the thread runs.
					inputData.put("autoSync", autoSyncChkBox.isChecked());
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				HashMap<String, Object> outputData = new HashMap<String, Object>();
				if (mNetworkMgr.setPreferences(inputData, outputData)){
				    mHandler.sendEmptyMessage(1);
				} else {
				    mHandler.sendEmptyMessage(0);
				}
			}
		});
		// Done is hidden before the thread starts, so it can't be pressed again until mHandler
		// shows it after the reply.
		mProgressBar.setVisibility(View.VISIBLE);
		mDoneBtn.setVisibility(View.INVISIBLE);
		t.start();
	}
	private void showSavedPreference() {
		int autoSync = mStorageManager.getIntValue(PREF_AUTO_SYNC, DEFAULT_AUTO_SYNC);
		CheckBox autoSyncChkBox = (CheckBox) findViewById(R.id.auto_sync);
		// Only the NO value unchecks; any other stored int shows as checked.
		if (autoSync == PREF_AUTO_SYNC_NO){
		    autoSyncChkBox.setChecked(false);
		} else {
		    autoSyncChkBox.setChecked(true);
		}
	}
	private void setAutoSync(int autoSync) {
	    mStorageManager.setValue(PREF_AUTO_SYNC, autoSync);
	}
}
