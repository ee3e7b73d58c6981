package nl.solmerel.getsurveyapp.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	private static final String TAG = Utils.class.getSimpleName();

	/**
	 * The last known location; SurveyAppLocationListener replaces it with each new fix.
	 */
	static Location sLastLocation;

	private Context mContext;

	public Utils(Context ctx) {
		mContext = ctx;
	}

	/**
	 * A user is logged in once Login has stored a token.
	 */
	public boolean isUserLoggedIn() {
		return !TextUtils.isEmpty(new StorageManager(mContext).getToken());
	}

	/**
	 * Repeats the drawable behind the view with viewId, when the activity's screen has that view.
	 */
	public static void tileBackground(Context ctx, int viewId, int drawableId) {
		View view = ((Activity) ctx).findViewById(viewId);
		if (view != null) {
			BitmapDrawable tile = new BitmapDrawable(ctx.getResources(),
					BitmapFactory.decodeResource(ctx.getResources(), drawableId));
			tile.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			setBackground(view, tile);
		}
	}

	public static String getApplicationVersionNumber(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The last known location as {"lat", "lng"}; an empty object while there is none.
	 */
	public static JSONObject getLocation() {
		if (sLastLocation == null) {
			return new JSONObject();
		}
		return toJSON(sLastLocation);
	}

	static JSONObject toJSON(Location location) {
		JSONObject json = new JSONObject();
		try {
			json.put("lat", location.getLatitude());
			json.put("lng", location.getLongitude());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Registers the listener with every enabled provider and keeps the newest last known fix,
	 * which it returns (null while there is none). Without the location permission it returns
	 * the fix kept so far.
	 */
	public static Location getLocation(Activity activity, LocationListener listener) {
		LocationManager locationManager = (LocationManager) activity
				.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : locationManager.getProviders(true)) {
				locationManager.requestLocationUpdates(provider, 60000, 50, listener);
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (sLastLocation == null
						|| location.getTime() > sLastLocation.getTime())) {
					sLastLocation = location;
				}
			}
		} catch (SecurityException e) {
			Log.w(TAG, "#getLocation no location permission", e);
		}
		return sLastLocation;
	}

	public static boolean isInternetAvailable(Context ctx) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	public static void showToast(Context ctx, String message) {
		Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
	}

	public static void showAlertDialog(Context ctx, String title, String message) {
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static String getUserAgent(Context ctx) {
		return "SurveyApp/" + getApplicationVersionNumber(ctx) + " (Android "
				+ Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	public static void setBackground(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

	/**
	 * Writes the image bytes to a new file of the app and returns its path, or null on failure.
	 */
	public static String writeImage(Context ctx, byte[] imageData) {
		File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = ctx.getFilesDir();
		}
		File file = new File(dir, "survey_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(imageData);
			out.close();
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
