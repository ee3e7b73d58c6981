/*
 * Shows an about screen with the app's version, a link to a social media profile and a button to
 * rate the app. onCreate sets the layout first, since each setup step below looks up its view in
 * it, and then wires each view once.
 */
package nl.solmerel.getsurveyapp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import nl.solmerel.getsurveyapp.common.Utils;

import org.codechimp.apprater.AppRater;

public class Info extends SurveyAppFragmentActivity {
	private static final String TAG = Info.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		
		showVersionNumber();
		initTwitterLink();
		
		initRateButton();
	}
	
	private void initRateButton(){
		Button rateApp = (Button) findViewById(R.id.rate_app);
		// The rate button is optional: a layout without it just skips this setup.
		if(rateApp != null){
			String appName = getString(R.string.app_name);
			// The label is built at runtime from the app name string.
			rateApp.setText("Rate " + appName);
			
			rateApp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppRater.showRateDialog(v.getContext());
				}
			});
		}
	}
	
	private void initTwitterLink(){
		View twitterHandle = findViewById(R.id.twitter_handle);
		twitterHandle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Only probes whether the service's own app is installed; if it is not,
					// NameNotFoundException sends the user to the web profile in a browser
					// instead.
					getPackageManager().getPackageInfo("com.twitter.android", 0);
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("twitter://user?screen_name=example_account"));
					startActivity(intent);
				} catch (PackageManager.NameNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("https://twitter.com/example_account")));
				}
			}
		});
	}
	
	private void showVersionNumber(){
		// mContext comes from the base activity; the result is shown after a "Version " prefix.
		String versionNo = Utils.getApplicationVersionNumber(mContext);
		TextView versionNoTxtView = (TextView) findViewById(R.id.version_no);
		versionNoTxtView.setText("Version " + versionNo);
	}
}
