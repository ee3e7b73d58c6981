/*
 * Signs a user in and then opens the main screen. A tap on the login button checks the fields and
 * the connection, stores the user name and calls callAPI, which performs the login on a worker
 * thread and posts the result map to mHandler. mHandler restores the button and passes the map to
 * onLoginFinished, which stores the token and name on success, starts a background sync and opens
 * Main, or shows an alert otherwise. A user already logged in is sent straight to Main from
 * onCreate.
 */
package nl.solmerel.getsurveyapp;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;

import nl.solmerel.getsurveyapp.common.Constants;
import nl.solmerel.getsurveyapp.common.StorageManager;
import nl.solmerel.getsurveyapp.common.Utils;
import nl.solmerel.getsurveyapp.restapi.SurveyAppNetworkManager;
import nl.solmerel.getsurveyapp.syncoperations.SyncManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends SurveyAppFragmentActivity {
	private static final String TAG = Login.class.getSimpleName();
	
	private EditText mUserNameET;
	private View mLoginBtn;
	private ProgressBar mProgressSpinner;
	private StorageManager mStorageManager;
	
	/**
	 * Bound to the looper of the thread that constructs the activity. It undoes the spinner state
	 * set in callAPI before handling the result, so the button comes back whatever the outcome;
	 * msg.obj must be the HashMap that callAPI posts.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mProgressSpinner.setVisibility(View.GONE);
			mLoginBtn.setVisibility(View.VISIBLE);
			
			onLoginFinished((HashMap<String, Object>) msg.obj);
			
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		TextView textView = (TextView) findViewById(R.id.text_view_survey_changer);
		// Two strings are joined into one title, each in its own colour, with the second in bold.
		textView.setText(Html.fromHtml("<font color=\"#79ba36\">" + getString(R.string.survey) + 
				"</font>" + "<b><font color=\"#3e3f3a\">"+getString(R.string.changer)+"</font></b>"));
		
		TextView textViewSayGoodBye = (TextView) findViewById(R.id.text_view_say_goodbye);
		textViewSayGoodBye.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/OpenSans-Light.ttf"));
		
		getActionBar().hide();

		mUtils = new Utils(mContext);
		mStorageManager = new StorageManager(mContext);
		
		mProgressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
		mLoginBtn = findViewById(R.id.login);
		
		mUserNameET = (EditText) findViewById(R.id.username);
		
		// showMainApp starts Main and calls finish(), but the rest of onCreate below still runs in
		// this call.
		if(mUtils.isUserLoggedIn()){
			showMainApp();
		}
		
		initLoginClicked();
		initSignUpClicked();
		initForgotPasswdClicked();
		
	
		prefillUserName();
		showTextUnderlined();
	}
	
	private void prefillUserName(){
		// Reads the key storeUserName writes, so the name last used to log in is filled in.
		String userName = mStorageManager.getValue("nl.solmerel.surveyapp.username", null);
		if(!TextUtils.isEmpty(userName)){
			mUserNameET.setText("" + userName);
		}
	}
	
	private void showTextUnderlined(){
		// set sign up text
		TextView signUpTxtView = (TextView) findViewById(R.id.signup);
		SpannableString spanString = new SpannableString(getResources().getString(R.string.text_sign_up));
		spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
		signUpTxtView.setText(spanString);
		
		// set forgot passwd
		TextView forgotPasswdTxtView = (TextView) findViewById(R.id.forgot_passwd);
		SpannableString forgotPasswdSpan = new SpannableString(getResources().getString(R.string.text_forgot_password));
		forgotPasswdSpan.setSpan(new UnderlineSpan(), 0, forgotPasswdSpan.length(), 0);
		forgotPasswdTxtView.setText(forgotPasswdSpan);
	}
	
	
	private void initForgotPasswdClicked(){
		View forgotPasswd = findViewById(R.id.forgot_passwd);
		forgotPasswd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/users/forgot-password"));
				startActivity(browserIntent);
			}
		});
	}
	
	private void initSignUpClicked(){
		View signUpBtn = findViewById(R.id.signup);
		signUpBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/"));
				startActivity(browserIntent);
			}
		});
	}

	private void initLoginClicked() {
		mLoginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In dev mode empty fields are allowed, since callAPI then ignores them and sends
				// built-in credentials.
				if(TextUtils.isEmpty(getUserName()) && !Constants.IS_DEV) {
					Utils.showAlertDialog(mContext, "Invalid email", "Please enter valid email");
				} else if(TextUtils.isEmpty(getPassword()) && !Constants.IS_DEV) {
					Utils.showAlertDialog(mContext, "Invalid password", "Please enter valid password");
				} else {
					if(Utils.isInternetAvailable(mContext)){
						// The name is stored before the call, so it is kept even when the login
						// later fails.
						storeUserName();
						callAPI();
					} else {
						Utils.showToast(mContext,mContext.getResources().getString(R.string.no_internet));
					}
				}
			}
		});
	}
	
	protected void storeUserName(){
		if(mUserNameET.getText() != null){
			String userName = mUserNameET.getText().toString();
			// An empty entry or the text "null" in any case, such as "NULL", is not stored and
			// leaves the previous value.
			if(!TextUtils.isEmpty(userName) && !userName.equalsIgnoreCase("null")){
				mStorageManager.setValue("nl.solmerel.surveyapp.username", userName);
			}
		}
	}

	protected void onLoginFinished(HashMap<String, Object> outputData) {
		// A missing map or status counts as a failed login and gets the generic message.
		if(outputData!=null && outputData.get("status")!=null){
			int statusCode = (Integer)outputData.get("status");
			if(statusCode==200 || statusCode==201){
				String token = null, name = null;
				// A key that is absent leaves null, and null is then stored for that value.
				if(outputData.containsKey("token")){
					token = outputData.get("token").toString();
				}

				if(outputData.containsKey("name")){
					name = outputData.get("name").toString();
				}

				mStorageManager.setValue("nl.solmerel.surveyapp.token", token);
				mStorageManager.setValue("nl.solmerel.surveyapp.name", name);
				
				// The sync runs on its own thread, so Main opens without waiting for it.
				syncData();
				showMainApp();
			}else if(statusCode > 499 && statusCode < 600){
				Utils.showAlertDialog(mContext, null, "Server error occurred");
			}else {
				String message = null;
				
				if(outputData.containsKey("message")){
					message = outputData.get("message").toString();
				}
				
				if(TextUtils.isEmpty(message)){
					message = "Error while logggin you in. Please try again";
				}
				
				Utils.showAlertDialog(mContext, null, message);
			}
		}else {
			Utils.showAlertDialog(mContext, null, "Error while logggin you in. Please try again");
		}
	}

	private void syncData(){
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				SyncManager syncMgr = new SyncManager(mContext);
				syncMgr.syncAll();
			}
		});
		
		t.start();
	}
	
	private void showMainApp() {
		Intent intent = new Intent(mContext, Main.class);
		startActivity(intent);
		finish();
	}
	
	protected void callAPI() {
		// The hidden button blocks repeat taps until mHandler restores it when the result arrives.
		mProgressSpinner.setVisibility(View.VISIBLE);
		mLoginBtn.setVisibility(View.GONE);
		
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// The request uses the app's default token and the device's user agent.
				SurveyAppNetworkManager networkMgr = new SurveyAppNetworkManager(Constants.APP_DEFAULT_AUTH_TOKEN, Utils.getUserAgent(mContext));
				
				JSONObject data = new JSONObject();
				HashMap<String, Object> outputData = new HashMap<String, Object>();
				
				try {
					// Dev builds send fixed credentials chosen by which server the address string
					// names; other builds send the typed fields, read here on the worker thread.
					if(Constants.IS_DEV){
						if("https://portal.example/".contains("alpha.portal.example")){
							data.put("username", "dev.one@mail.example");
							data.put("password", "<PASSWORD>");
						}else if("https://portal.example/".contains("http://portal.example/") || "https://portal.example/".contains("https://portal.example/")){
							data.put("username", "dev.two@mail.example");
							data.put("password", "<PASSWORD>");
						}else if("https://portal.example/".contains("192.168.")){
							data.put("username", "dev.three@mail.example");
							data.put("password", "<PASSWORD>");
						}
					}else {
						data.put("username", getUserName());
						data.put("password", getPassword());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Whatever login leaves in outputData, possibly nothing, is posted;
				// onLoginFinished reads its status, token, name and message keys.
				networkMgr.login(data, outputData);
				
				Message msg = new Message();
				msg.obj = outputData;
				
				mHandler.sendMessage(msg);
			}
		});
		
		t.start();
	}



	protected String getUserName() {
		String userName = mUserNameET.getText().toString();
		return userName;
	}

	protected String getPassword(){
		// The password field is looked up on each call, unlike the name field kept in mUserNameET.
		EditText passwdET = (EditText) findViewById(R.id.passwd);
		String passwd = passwdET.getText().toString();
		return passwd;
	}
}
