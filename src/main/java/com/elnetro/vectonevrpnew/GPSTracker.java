/*
 * getLocation fills the cached location field that canGetLocation, getLatitude and getLongitude
 * then read, so it must run first.
 */
package com.elnetro.vectonevrpnew;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** The device's last known position, from the GPS or else the network provider. */
public class GPSTracker {

	private final Context mContext;
	Location location;

	public GPSTracker(Context context) {
		mContext = context;
	}

	/**
	 * Skips disabled providers and stops at the first non-null fix; when none is found or location
	 * permission is missing, the earlier cached value is returned, which may be null.
	 */
	public Location getLocation() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				Location last = manager.isProviderEnabled(provider) ? manager.getLastKnownLocation(provider) : null;
				if (last != null) {
					location = last;
					break;
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return location;
	}

	public boolean canGetLocation() {
		return location != null;
	}

	/**
	 * Throws NullPointerException while no location is cached, so check canGetLocation first.
	 */
	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}
}
