package nl.solmerel.getsurveyapp.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Keeps every new fix as the last known location, for the surveys finished from now on.
 */
public class SurveyAppLocationListener implements LocationListener {

	private StorageManager mStorageManager;

	public SurveyAppLocationListener(Context ctx) {
		mStorageManager = new StorageManager(ctx);
	}

	@Override
	public void onLocationChanged(Location location) {
		Utils.sLastLocation = location;
		mStorageManager.storeLocation(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
