/*
 * Resolves the device's current position to an Address. Each call makes a fresh instance and runs
 * getLocation, which takes the last fix from the best enabled coarse provider. When that fix is
 * missing or over 30 minutes old, it requests updates and waits on the instance monitor until the
 * listener's updateLocation notifies it or 5 minutes pass. toAddress then reverse-geocodes the
 * fix. verifySettings separately reports whether any non-passive provider is enabled.
 */
package com.brivovex.mobile.android.gameday.util;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;
import java.util.Locale;

public class LocationUtil {
	private static final long TIMEOUT = 300000; // 5 minutes
	private static final long EXPIRATION = 30 * 60 * 1000; // 30 minutes
	private LocationManager _mgr;
	private Location _location;

	public static Address getCurrentLocation(Context aContext) {
		LocationUtil lu = new LocationUtil();
		return lu.getLocation(aContext);
	}

	/**
	 * Returns null when no provider is enabled or no fix is known after waiting. A stale fix is
	 * still used if no update arrives.
	 */
	private synchronized Address getLocation(Context aContext) {

		_mgr = (LocationManager)aContext.getSystemService(Context.LOCATION_SERVICE);
		System.out.println("location mgr retrieved");
		
		Criteria crit = new Criteria();
		crit.setAccuracy(Criteria.ACCURACY_COARSE);
		String p = _mgr.getBestProvider(crit, true);

		LocationListener listener = new LocationListener() {

			public void onLocationChanged(Location location) {
				updateLocation(location);
				_mgr.removeUpdates(this);
			}

			public void onProviderDisabled(String provider) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

		};
		if (p != null) {

			_mgr.getProvider(p);
			_location = _mgr.getLastKnownLocation(p);
			// A fix taken 40 minutes ago has an age of 2,400,000 ms, above the 1,800,000 ms limit,
			// so updates are requested.
			if (_location == null
					|| (System.currentTimeMillis() - _location.getTime()) > EXPIRATION) {
				_mgr.requestLocationUpdates(p, 0, 0, listener, aContext.getMainLooper());
				try {
					// wait releases this object's lock, so the synchronized updateLocation can set
					// _location and notify. An interrupt ends the wait early.
					wait(TIMEOUT);
				}
				catch (InterruptedException ex) {}
				_mgr.removeUpdates(listener);
			}
		} else {
			_location = null;
		}
		return toAddress(_location,aContext);
	}

	private Address toAddress(Location aLocation, Context aContext) {
		Address address;

		if (_location == null) {
			address = null;
		}
		else {
			double lat = aLocation.getLatitude();
			double lon = aLocation.getLongitude();
			// This fallback address holds only the coordinates and is returned when the geocoder
			// finds nothing or throws.
			address = new Address(Locale.ENGLISH);
			address.setLatitude(0);
			address.setLongitude(0);
			Geocoder gc = new Geocoder(aContext);
			try {
				address.setLatitude(lat);
				address.setLongitude(lon);
				List<Address> addlist = gc.getFromLocation(lat, lon, 1);
				if (!addlist.isEmpty()) {
					address = addlist.get(0);
					address.setLatitude(lat);
					address.setLongitude(lon);
				}
			}
			catch (Exception ex) {
				LogHelper.e("LocationUtil","error from geocoder",ex);
			}
		}
		return address;

	}



	protected synchronized void updateLocation(Location loc) {
		_location = loc;
		notify();
	}

	public static boolean verifySettings(Context aContext) {
		LocationManager mgr = (LocationManager)aContext.getSystemService(Context.LOCATION_SERVICE);

		boolean rc = false;
		List<String> providers = mgr.getAllProviders();
		for (String provider : providers) {
			if (mgr.isProviderEnabled(provider)) {
				if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
					rc = true;
					break;
				}
			}
		}
		return rc;
	}


}
