package nl.solmerel.getsurveyapp.common;

/**
 * Build-wide switches and keys. A release build has IS_DEV false: Login sends the typed
 * credentials, Main hides its testing layout and crash reporting starts.
 */
public class Constants {

	public static final boolean IS_DEV = false;

	/**
	 * Sent as the X-Auth-Token of the login call, before the user has a token of its own.
	 */
	public static final String APP_DEFAULT_AUTH_TOKEN = "YOUR_APP_DEFAULT_AUTH_TOKEN";

	/**
	 * Bucket that the photographs of assignment answers are uploaded to.
	 */
	public static final String AMAZON_BUCKET_ID = "surveyapp-photographs";
}
