package nl.solmerel.getsurveyapp.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

/**
 * Key-value storage of the app on the device, kept in one SharedPreferences file.
 */
public class StorageManager {

	private static final String PREFERENCES_NAME = "nl.solmerel.surveyapp";
	private static final String KEY_TOKEN = "nl.solmerel.surveyapp.token";
	private static final String KEY_LOCATION = "nl.solmerel.surveyapp.location";

	private SharedPreferences mPreferences;

	public StorageManager(Context ctx) {
		mPreferences = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public String getValue(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	/**
	 * A null value removes the key.
	 */
	public void setValue(String key, String value) {
		mPreferences.edit().putString(key, value).commit();
	}

	public void setValue(String key, int value) {
		mPreferences.edit().putInt(key, value).commit();
	}

	public int getIntValue(String key, int defValue) {
		return mPreferences.getInt(key, defValue);
	}

	/**
	 * The token Login stores; null while nobody is logged in.
	 */
	public String getToken() {
		return getValue(KEY_TOKEN, null);
	}

	/**
	 * Keeps a fix in the JSON form that finished surveys are stored with. A null fix is skipped.
	 */
	public void storeLocation(Location location) {
		if (location != null) {
			setValue(KEY_LOCATION, Utils.toJSON(location).toString());
		}
	}

	public void clearStorage() {
		mPreferences.edit().clear().commit();
	}
}
