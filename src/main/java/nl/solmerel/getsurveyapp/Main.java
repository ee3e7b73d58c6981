/*
 * Home screen shown after login. On create it wires the buttons that open the other screens,
 * greets the user by the first word of the stored name, stores a location fix and builds the
 * sync-complete receiver. Each resume re-reads the counts from DBManager, registers that receiver
 * and starts a background sync whose finish message hides the spinner through mHandler. The
 * receiver is only registered between onResume and onPause, so broadcasts update the counts only
 * while this screen is in front.
 */
package nl.solmerel.getsurveyapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import nl.solmerel.getsurveyapp.common.Constants;
import nl.solmerel.getsurveyapp.common.StorageManager;
import nl.solmerel.getsurveyapp.common.SurveyAppLocationListener;
import nl.solmerel.getsurveyapp.common.Utils;
import nl.solmerel.getsurveyapp.dboperations.DBManager;
import nl.solmerel.getsurveyapp.syncoperations.SyncManager;

import org.codechimp.apprater.AppRater;

public class Main extends SurveyAppFragmentActivity {
	private static final String TAG = Main.class.getSimpleName();

	/**
	 * Message code the sync worker posts once syncAll returns; mHandler reacts by hiding the
	 * spinner.
	 */
	private static final int SYNC_FINISHED = 1;

	private DBManager mDBManager;
	private StorageManager mStorageManager;
	BroadcastReceiver mSyncCompleteRcvr;
	private ProgressBar mProgressBar;
	/**
	 * The Handler is built during field setup on the UI thread, so its callback runs there and may
	 * touch views even when the message comes from the sync worker.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case SYNC_FINISHED:
				mProgressBar.setVisibility(View.GONE);
				break;
			}
			// Returns true for every message, so codes other than SYNC_FINISHED are consumed
			// silently.
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// mContext is set by the base onCreate, so super.onCreate must run before these managers
		// are built.
		mStorageManager = new StorageManager(mContext);
		mDBManager = new DBManager(mContext);
		
		mProgressBar = (ProgressBar) findViewById(R.id.progress_spinner);

		initPickSurveyClicked();
		initSyncClicked();
		initOrganizationsClicked();
		initPreferencesClicked();
		// welcomeUser throws when no name is stored, so this screen can only be created after a
		// login that saved the name.
		welcomeUser();
		
		getAndStoreLocation();
		// Only builds the receiver here; onResume registers it and onPause unregisters it.
		registerSyncCompleteReceiver();
		if (Constants.IS_DEV) {
			showGPSCoordinates();
		} else {
			hideTestingLayout();
		}
		
		// Reports each launch to AppRater, which decides whether to show the rating prompt.
		AppRater.app_launched(this);
	}

	private void hideTestingLayout() {
		findViewById(R.id.testing_layout).setVisibility(View.GONE);
	}

	private void showGPSCoordinates() {
		TextView tv = (TextView) findViewById(R.id.test_textview1);
		if (Utils.getLocation() != null)
			tv.setText(Utils.getLocation().toString());
		else
			tv.setText("No coordinates");
	}

	private void welcomeUser() {
		TextView tv = (TextView) findViewById(R.id.welcome_user);
		String fullName = mStorageManager.getValue("nl.solmerel.surveyapp.name", null);
		// The second check rejects a name made only of spaces, which would pass the first.
		if (TextUtils.isEmpty(fullName) || TextUtils.isEmpty(fullName.trim())) {
			throw new IllegalStateException("User is logged in but his name is not found to be stored on the device");
		} else {
			// Takes the text before the first space, e.g. "Ana de Vries" gives "Ana"; a name with
			// a leading space such as " Ana" gives an empty first part, so the greeting falls back
			// to "Hello!".
			String firstName = fullName.split(" ")[0];
			if (!TextUtils.isEmpty(firstName))
				tv.setText("Hello " + firstName + "!");
			else
				tv.setText("Hello!");
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle all item clicks here
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			refreshSurveys();
			break;
		case R.id.menu_info:
			showInfo();
			break;
		case R.id.menu_logout:
			logoutUser();
			break;
		}
		return true;
	}
	/**
	 * Called on every onResume, so each return to this screen starts a new sync when online;
	 * offline it only shows a toast and leaves the spinner hidden.
	 */
	private void refreshSurveys() {
		if (!Utils.isInternetAvailable(mContext)) {
			Utils.showToast(mContext, mContext.getResources().getString(R.string.no_internet));
		} else {
			mProgressBar.setVisibility(View.VISIBLE);
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					SyncManager syncMgr = new SyncManager(mContext);
					syncMgr.syncAll();
					// Sent after syncAll returns so the spinner is hidden on the UI thread, since
					// this worker may not touch views.
					mHandler.sendEmptyMessage(SYNC_FINISHED);
				}
			});
			t.start();
		}
	}
	private void registerSyncCompleteReceiver() {
		// On a sync-complete broadcast the counts are refreshed, and an empty organization table
		// sends the user to pick or create one.
		mSyncCompleteRcvr = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateUIControls();
				if (mDBManager.getOrganizationCount() == 0) {
					showOrganizations();
				}
			}
		};
	}
	/**
	 * Shows the taken-survey count both in the finished box and on the sync plank; both
	 * backgrounds turn green when the count is above zero and gray at zero.
	 */
	private void showSyncableSurveyCount() {
		TextView syncSurveyCount = (TextView) findViewById(R.id.finished_survey_count);
		View plankSyncSurveyCountView = findViewById(R.id.syncable_survey_count_bg);
		TextView plankSyncSurveyCount = (TextView) plankSyncSurveyCountView.findViewById(R.id.count);
		int takenSurveyCount = mDBManager.getTakenSurveyCount();
		syncSurveyCount.setText("" + takenSurveyCount);
		plankSyncSurveyCount.setText("" + takenSurveyCount);
		ImageView surveyCountBg = (ImageView) findViewById(R.id.finished_survey_count_bg);
		ImageView syncableSurveyCountBg = (ImageView) plankSyncSurveyCountView.findViewById(R.id.count_bg);
		if (takenSurveyCount > 0) {
			surveyCountBg.setImageDrawable(null);
			surveyCountBg.setImageDrawable(getResources().getDrawable(R.drawable.box_green));
			syncableSurveyCountBg.setImageDrawable(null);
			syncableSurveyCountBg.setImageDrawable(getResources().getDrawable(R.drawable.box_green));
		} else {
			surveyCountBg.setImageDrawable(null);
			surveyCountBg.setImageDrawable(getResources().getDrawable(R.drawable.box_gray));
			syncableSurveyCountBg.setImageDrawable(null);
			syncableSurveyCountBg.setImageDrawable(getResources().getDrawable(R.drawable.box_gray));
			
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Counts are refreshed directly, so the screen is current even if no sync-complete
		// broadcast arrives.
		updateUIControls();
		// This action string must match the one used by whatever sends the sync-complete
		// broadcast.
		registerReceiver(mSyncCompleteRcvr, new IntentFilter("nl.solmerel.surveyapp.intent.sync_complete"));
		refreshSurveys();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; Android throws if a receiver is unregistered
		// without being registered.
		unregisterReceiver(mSyncCompleteRcvr);
	}
	private void updateUIControls() {
		showSurveyCount();
		showSyncableSurveyCount();
		showOrganizationCount();
	}
	private void showOrganizationCount() {
		int organizationCount = mDBManager.getOrganizationCount();
		View plankView = findViewById(R.id.plank_organization_count);
		TextView orgCountTxtView = (TextView) plankView.findViewById(R.id.count);
		orgCountTxtView.setText("" + organizationCount);
	}
	private void showSurveyCount() {
		// The id is null when no current organization is stored, and it is passed to DBManager as
		// it is.
		String organizationId = mStorageManager.getValue("nl.solmerel.surveyapp.current_org.id", null);
		int surveyCount = mDBManager.getSurveyCountByOrganizationId(organizationId);
		View counterView = findViewById(R.id.plank_survey_count);
		TextView surveyCountTxtView = (TextView) counterView.findViewById(R.id.count);
		ImageView countBg = (ImageView)counterView.findViewById(R.id.count_bg);
		if (surveyCount > 0) {
			countBg.setImageDrawable(null);
			countBg.setImageDrawable(getResources().getDrawable(R.drawable.box_green));
		} else {
			countBg.setImageDrawable(null);
			countBg.setImageDrawable(getResources().getDrawable(R.drawable.box_gray));
		}
		surveyCountTxtView.setText("" + surveyCount);
	}
	private void getAndStoreLocation() {
		LocationListener locationListener = new SurveyAppLocationListener(mContext);
		mStorageManager.storeLocation(Utils.getLocation(this, locationListener));
	}
	private void initPreferencesClicked() {
		View preferences = findViewById(R.id.preferences);
		preferences.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, Preferences.class);
				startActivity(i);
			}
		});
	}
	private void showInfo() {
		Intent i = new Intent(mContext, Info.class);
		startActivity(i);
	}
	private void initSyncClicked() {
		View sync = findViewById(R.id.sync);
		sync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, SyncSurveys.class);
				startActivity(i);
			}
		});
	}
	private void initOrganizationsClicked() {
		View orgs = findViewById(R.id.organizations);
		orgs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrganizations();
			}
		});
	}
	protected void showOrganizations() {
		Intent i = new Intent(mContext, Organizations.class);
		startActivity(i);
	}
	protected void showLoginActivity() {
		Intent i = new Intent(mContext, Login.class);
		startActivity(i);
	}
	/**
	 * Storage and tables are cleared before Login is started, and finish removes this screen so
	 * Back does not return to it.
	 */
	protected void logoutUser() {
		mStorageManager.clearStorage();
		mDBManager.clearAllTables();
		showLoginActivity();
		finish();
	}
	private void initPickSurveyClicked() {
		View pickSurvey = findViewById(R.id.pick_survey);
		pickSurvey.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickSurvey();
			}
		});
	}
	protected void pickSurvey() {
		Intent i = new Intent(mContext, SurveyList.class);
		startActivity(i);
	}
}
