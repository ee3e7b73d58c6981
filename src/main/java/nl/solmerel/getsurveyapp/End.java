/*
 * Shows the closing screen of a survey and, when its done button is tapped, finishes the survey
 * and may upload it. A tap starts a worker thread that asks the host Surveys activity to finish
 * its surveys, then posts the outcome to mSurveyCollectionHandler. A result of 1 leads to
 * syncOnPreference, which either uploads through SurveyUploader, reporting to mHandler, or closes
 * the activity; a result of 0 shows its text as a toast. onAttach must run before
 * onActivityCreated and onStart, since they rely on the context and the views it and they set up.
 */
package nl.solmerel.getsurveyapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import nl.solmerel.getsurveyapp.common.StorageManager;
import nl.solmerel.getsurveyapp.common.Utils;
import nl.solmerel.getsurveyapp.syncoperations.SurveyUploader;

public class End extends Fragment {
	private static final String TAG = End.class.getSimpleName();

	private Button mDoneBtn;
	private SurveyUploader mSurveyUploader;
	private Handler mHandler = null;
	private Context mContext;
	private StorageManager mStorageManager;
	private View mProgressBarLayout;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept as the context for storage, toasts and the upload; syncOnPreference later casts it
		// to Activity to finish it.
		mContext = activity;
		mStorageManager = new StorageManager(mContext);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.end, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mDoneBtn = (Button) getView().findViewById(R.id.survey_done);
		mProgressBarLayout = getView().findViewById(R.id.progress_spinner);
		// The spinner and done button are shared by the uploader and by the handler built below.
		mSurveyUploader = new SurveyUploader(mContext, mProgressBarLayout,
				mDoneBtn);

		// Upload results are reported through this handler, whose callback comes from a
		// SurveyUploaderHandler given the same views.
		mHandler = new Handler(new SurveyUploaderHandler(getActivity(),
				mProgressBarLayout, mDoneBtn).callback);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Set here rather than in onActivityCreated, so the listener is set again each time the
		// fragment starts; the button exists by then.
		initDoneButton();
	}

	private void initDoneButton() {
		mDoneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addAsyncSurveyResponse();
			}
		});
	}

	protected void addAsyncSurveyResponse() {
		// Each tap starts its own thread; every outcome goes back through
		// mSurveyCollectionHandler, so toasts and finishing the activity happen on that handler's
		// thread, not on this one.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();

				// Only a Surveys host can collect the responses; any other host gets what 0 with
				// an error text.
				if (mContext instanceof Surveys) {
					try {
						((Surveys) mContext).onSurveysFinished();
						// Sent only when onSurveysFinished returned without throwing; 1 triggers
						// syncOnPreference.
						mSurveyCollectionHandler.sendEmptyMessage(1);

					} catch (Exception e) {
						e.printStackTrace();
						Bundle b = new Bundle();
						b.putString("message",
								"Exception when collecting survey response");
						msg.setData(b);
						msg.what = 0;
						mSurveyCollectionHandler.sendMessage(msg);
					}
				} else {
					Bundle b = new Bundle();
					b.putString("message", "Invalid context instance");
					msg.setData(b);
					msg.what = 0;
					mSurveyCollectionHandler.sendMessage(msg);
				}
			}
		});
		t.start();
	}

	/**
	 * auto_sync defaults to 1 when it is unset, so uploading is on by default. Any other value
	 * closes the activity without uploading, and so does having no connection. The activity is
	 * the one attached, as this may run after the user has left the end screen.
	 */
	private void syncOnPreference() {
		int autoSync = mStorageManager.getIntValue(
				Preferences.PREF_AUTO_SYNC, Preferences.DEFAULT_AUTO_SYNC);

		if (autoSync == Preferences.PREF_AUTO_SYNC_YES) {
			if (Utils.isInternetAvailable(mContext)) {
				mSurveyUploader.uploadAsyncSurveys(mHandler);
			} else {
				Utils.showToast(mContext, mContext.getResources().getString(
						R.string.no_internet));
				((Activity) mContext).finish();
			}
		} else {
			((Activity) mContext).finish();
		}
	}

	/**
	 * Built during field initialisation with no looper given, so it uses the looper of the thread
	 * that constructs the fragment. what 0 carries a text under "message", what 1 starts the sync
	 * step, and any other code is consumed and ignored.
	 */
	private Handler mSurveyCollectionHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // show message

				Bundle b = msg.getData();
				if (b != null) {
					String message = b.getString("message");
					// A missing or empty text shows no toast.
					if (!TextUtils.isEmpty(message)) {
						Utils.showToast(mContext, message);
					}
				}

				break;
			case 1:
				syncOnPreference();
				break;
			}
			return true;
		}
	});
}
