package com.brivovex.mobile.android.gameday.data;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Generic class to define all mock requests for mobile audio framework
 * 
 */
public class MockMediaRequest {

	/**
	 * populate object to reflect not authorised status in service
	 */
	public static MediaFrameworkAudioUrlReqRes fetchMLBTVUrlForNotAuthorized(MediaFrameworkAudioUrlReqRes mediaFrameworkAudioUrlRequest) throws Exception {
		// Each mock fills in and returns the same object it was given; fields a mock does not set
		// keep whatever values the caller left.
		mediaFrameworkAudioUrlRequest.setStatusCode("1");
		setMockAddress(mediaFrameworkAudioUrlRequest);
		mediaFrameworkAudioUrlRequest.setAuthStatus(MediaFrameworkStatus.AuthStatus.NOT_AUTHORIZED_STATUS);
		mediaFrameworkAudioUrlRequest.setBlackoutStatus("successStatus");
		return mediaFrameworkAudioUrlRequest;

	}

	/**
	 * populate object to reflect blackout status in service
	 */
	public static MediaFrameworkAudioUrlReqRes fetchMLBTVUrlForBlackout(MediaFrameworkAudioUrlReqRes mediaFrameworkAudioUrlRequest) throws Exception {
		mediaFrameworkAudioUrlRequest.setStatusCode("1");
		setMockAddress(mediaFrameworkAudioUrlRequest);
		mediaFrameworkAudioUrlRequest.setAuthStatus(MediaFrameworkStatus.AuthStatus.AUTHORIZED_STATUS);
		mediaFrameworkAudioUrlRequest.setBlackoutStatus("unknownStatus");
		return mediaFrameworkAudioUrlRequest;
	}

	/**
	 * populate object to reflect invalid credential status in service
	 */
	public static MediaFrameworkAudioUrlReqRes fetchMLBTVUrlForInvalidUserCred(MediaFrameworkAudioUrlReqRes mediaFrameworkAudioUrlRequest) throws Exception {
		// Only the status code and address are set here, so auth status, blackout status and URL
		// stay as they were on the object.
		mediaFrameworkAudioUrlRequest.setStatusCode("-3000");
		setMockAddress(mediaFrameworkAudioUrlRequest);
		return mediaFrameworkAudioUrlRequest;
	}

	/**
	 * populate object to reflect unknown error status in service
	 */
	public static MediaFrameworkAudioUrlReqRes fetchMLBTVUrlForUnKnownError(MediaFrameworkAudioUrlReqRes mediaFrameworkAudioUrlRequest) throws Exception {
		mediaFrameworkAudioUrlRequest.setStatusCode("-1000");
		setMockAddress(mediaFrameworkAudioUrlRequest);
		return mediaFrameworkAudioUrlRequest;
	}

	/**
	 * populate object to reflect valid request in service
	 */
	public static MediaFrameworkAudioUrlReqRes fetchMLBTVValidUrl(MediaFrameworkAudioUrlReqRes mediaFrameworkAudioUrlRequest) throws Exception {
		mediaFrameworkAudioUrlRequest.setStatusCode("1");
		setMockAddress(mediaFrameworkAudioUrlRequest);
		mediaFrameworkAudioUrlRequest.setAuthStatus(MediaFrameworkStatus.AuthStatus.AUTHORIZED_STATUS);
		mediaFrameworkAudioUrlRequest.setBlackoutStatus("successStatus");
		mediaFrameworkAudioUrlRequest.setMediaState("MEDIA_ON");
		mediaFrameworkAudioUrlRequest.setUrl("http://video.example/2010/open/media/2010/07/29/stream_10398971_iphone_900K.3gp");
		return mediaFrameworkAudioUrlRequest;
	}

	/**
	 * Makes lookup for given lat,longs using Geocoder.
	 * 
	 * If latLong is missing or not space separated, a fixed mock address is
	 * returned instead. If the lookup fails, the address keeps only the given
	 * lat,longs.
	 */
	public static Address getMockAddress(String latLong, Context context) {
		Address address = null;
		// Only a string holding a space gets parsed: the first two space-separated tokens are
		// latitude then longitude, for example "40.7 -74.0", and any further tokens are ignored. A
		// token that is not a number throws NumberFormatException, which this method does not
		// catch.
		if (latLong != null && latLong.trim().length() != 1 && latLong.indexOf(" ") != -1) {
			StringTokenizer token = new StringTokenizer(latLong, " ");
			double latitude = Double.parseDouble(token.nextToken());
			double longitude = Double.parseDouble(token.nextToken());
			// The address is built from the given coordinates before the lookup, so a failed or
			// empty lookup still returns them.
			address = new Address(Locale.US);
			address.setLatitude(latitude);
			address.setLongitude(longitude);

			Geocoder geoCoder = new Geocoder(context);
			try {
				List<Address> foundAddresses = geoCoder.getFromLocation(latitude, longitude, 1);
				if (!foundAddresses.isEmpty()) {
					// The geocoded coordinates are replaced by the requested ones, so the caller
					// gets back exactly the point it asked for.
					address = foundAddresses.get(0);
					address.setLatitude(latitude);
					address.setLongitude(longitude);
				}
			} catch (Exception e) {
			}

		} else {
			// These fixed values must match setMockAddress so both mock paths report the same
			// location.
			address = new Address(Locale.US);
			address.setLatitude(40.74211233999999);
			address.setLongitude(-74.00501767);
			address.setCountryCode("USA");
			address.setPostalCode("10011");
		}
		return address;
	}

	/**
	 * resets the object to generic mock address
	 */
	public static void setMockAddress(MediaFrameworkAudioUrlReqRes mediaFrameworkAudioUrlRequest) {
		// The same fixed location as the fallback in getMockAddress.
		mediaFrameworkAudioUrlRequest.setLatitude(40.74211233999999);
		mediaFrameworkAudioUrlRequest.setLongitude(-74.00501767);
		mediaFrameworkAudioUrlRequest.setCountryCode("USA");
		mediaFrameworkAudioUrlRequest.setPostalCode("10011");
	}

}
