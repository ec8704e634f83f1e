/*
 * Gives one shared object for location data: latitude, longitude, accuracy and a reverse-geocoded
 * address built on a GPSTracker. The static ctx must be set before the first getInsatnce call,
 * since the field setup and the constructor both read it. getAddress geocodes the coordinates last
 * cached by getLatitude and getLongitude, so those must run first, or it looks up 0.0, 0.0.
 */
package com.elnetro.vectonevrpnew;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationDetails {

	private String accuracy;
	private String address;
	private double latitude;
	private double longitude;
	/**
	 * Runs before the constructor body, using whatever ctx holds at that moment.
	 */
	private GPSTracker gps = new GPSTracker(ctx);
	private Geocoder geocoder;
	public static Context ctx;
	private static LocationDetails instance = null;

	public static LocationDetails getInsatnce() {
		if (instance == null) {
			instance = new LocationDetails();
		}
		return instance;
	}

	public LocationDetails() {
		gps.getLocation();
		geocoder = new Geocoder(ctx, Locale.getDefault());
	}

	public double getLatitude() {
		gps.getLocation();
		// With no fix the previously cached value is returned, 0.0 at first.
		if (gps.canGetLocation()) {
			latitude = gps.getLatitude();
		}
		return latitude;
	}

	public double getLongitude() {
		gps.getLocation();
		if (gps.canGetLocation()) {
			longitude = gps.getLongitude();
		}
		return longitude;
	}

	public String getAddress() {
		try {
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
			System.out.println("Addresses:::::::::::" + addresses);
			// Returns null here without clearing the address stored by an earlier call.
			if (addresses == null || addresses.size() == 0)
				return null;
			// Up to three address lines and the country; lines that do not exist are left out.
			address = "";
			for (int i = 0; i < 3; i++) {
				// For example, lines "12 High St" and "Town" with country "Spain" give "12 High
				// St,Town,Spain".
				if (addresses.get(0).getAddressLine(i) != null)
					address += addresses.get(0).getAddressLine(i) + ",";
			}
			address += addresses.get(0).getCountryName();
			System.out.println("address   " + address);
		} catch (IOException e) {

			e.printStackTrace();
		}
		return address;
	}

	public String getAccuracy() {
		try {
			System.out.println("----gps-------" + gps);
			System.out.println("----location-------" + gps.getLocation());
			System.out.println("-----accuracy------" + gps.getLocation().getAccuracy());
			// With no fix the caught NullPointerException leaves the previous accuracy in place,
			// which is null until one call succeeds.
			accuracy = String.valueOf(gps.location.getAccuracy());
		} catch (NullPointerException e) {

			e.printStackTrace();
		}
		return accuracy;
	}
}
