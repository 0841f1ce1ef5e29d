/*
 * Represents an identity point with a fingerprint and an expiry time, flagged as either device-id
 * or email based. A newly built identity is valid for six hours; getAppendedString serialises it
 * as four $^$-joined fields and the string constructor parses that form back, keeping the stored
 * expiry.
 */
package com.brivovex.mobile.android.gameday.data;

import com.brivovex.mobile.android.gameday.util.LogHelper;

import java.util.Calendar;
import java.util.StringTokenizer;

public class UserIdentity {

	private String identityPoint;
	private long validUntil;
	/**
	 * Six hours in milliseconds, added to the current time by the field-based constructor.
	 */
	private long validityTimeInMillis = 21600000l; // 60 * 60 * 6 * 1000
	private String fingerprint;
	private boolean deviceIdIdentity;

	private static final String DELIMITER = "$^$";

	public static final String USER_IDENTITY_EMAIL_KEY_PREF_STORE = "user_identity_email_key";
	public static final String USER_IDENTITY_DEVICE_ID_KEY_PREF_STORE = "user_identity_device_id_key";

	private static final String EMAIL_ID_APPEND_STRING = "emailId";
	private static final String DEVICE_ID_APPEND_STRING = "deviceId";

	public static final String TAG = "UserIdentity";
	
	/**
	 * constructs object from string.
	 * 
	 * @throws Exception
	 *             thrown when incorrect string is passed.
	 */
	public UserIdentity(String appendedUserIdentity) throws Exception {
		try {
			// StringTokenizer treats each character of the delimiter as a separator, so '$' and
			// '^' each split tokens and no field may contain either; fewer than four tokens or a
			// non-numeric second token throws, which is logged and rethrown.
			StringTokenizer token = new StringTokenizer(appendedUserIdentity,
					DELIMITER);
			this.identityPoint = token.nextToken();
			this.validUntil = Long.parseLong(token.nextToken());
			this.fingerprint = token.nextToken();
			// Any fourth token other than "deviceId" yields an email identity.
			if (token.nextToken().equals(DEVICE_ID_APPEND_STRING)) {
				this.deviceIdIdentity = true;
			} else {
				this.deviceIdIdentity = false;
			}
		} catch (Exception e) {
			LogHelper.d(TAG, "Invalid format in user identity");

			throw e;

		}
	}

	/**
	 * UserIdentity constructor
	 */
	public UserIdentity(String identityPoint, String fingerprint,
			boolean isDeviceIdIdentity) {
		super();
		this.identityPoint = identityPoint;
		this.fingerprint = fingerprint;
		this.validUntil = Calendar.getInstance().getTimeInMillis()
				+ validityTimeInMillis;
		this.deviceIdIdentity = isDeviceIdIdentity;
	}

	/**
	 * returns identity point
	 */
	public String getIdentityPoint() {
		return identityPoint;
	}

	/**
	 * returns fingerprint
	 */
	public String getFingerprint() {
		return fingerprint;
	}

	/**
	 * returns true if userIdentity has expired
	 */
	public boolean isExpired() {
		// Zero counts as expired; otherwise the identity expires once the current time reaches
		// validUntil.
		if (validUntil == 0) {
			return true;
		}
		if (Calendar.getInstance().getTimeInMillis() >= validUntil) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * returns a appendedString which can be used to reconstruct user identity.
	 */
	public String getAppendedString() {
		String appendedString = "";
		// Returns the empty string when any field is missing; otherwise point "p", expiry 5000,
		// fingerprint "f" and an email identity give "p$^$5000$^$f$^$emailId".
		if (identityPoint != null && fingerprint != null && validUntil != 0) {
			StringBuilder sbuilder = new StringBuilder(identityPoint);
			String appendString;
			if (isDeviceIdIdentity()) {
				appendString = DEVICE_ID_APPEND_STRING;
			} else {
				appendString = EMAIL_ID_APPEND_STRING;
			}
			appendedString = sbuilder.append(DELIMITER)
					.append(Long.toString(validUntil)).append(DELIMITER)
					.append(fingerprint).append(DELIMITER)
					.append(appendString).toString();
		}
		return appendedString;
	}

	/**
	 * @return the deviceIdIdentity
	 */
	public boolean isDeviceIdIdentity() {
		return deviceIdIdentity;
	}
}
