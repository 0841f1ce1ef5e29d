/*
 * Holds an email address and password and converts them to and from one string of the form
 * encryptedEmail^encryptedPassword, using EncryptionUtil on each half;
 * getAppendedEncryptedCredentials builds that string and the one-argument constructor reverses it.
 */
package com.brivovex.mobile.android.gameday.data;

import com.brivovex.mobile.android.gameday.util.EncryptionUtil;

public class UserCredentials {
	private String emailAddress;
	private String password;

	public static final String EMAIL_KEY_PREF_STORE = "email_address_password_key";
	private static final String DELIMITER = "^";

	public UserCredentials(String emailAddress, String password) {
		super();
		this.emailAddress = emailAddress;
		this.password = password;
	}

	/**
	 * Splits at the first '^', so the encrypted email must not contain one while the password part
	 * may; for "abc^xyz", "abc" and "xyz" are decrypted separately. Input without any '^' throws.
	 */
	public UserCredentials(String appendedEncryptedCredentails)
			throws Exception {
		int delimiterIndex = appendedEncryptedCredentails.indexOf(DELIMITER);
		if (delimiterIndex == -1) {
			throw new Exception("format not proper");
		}
		String email = appendedEncryptedCredentails.substring(0, delimiterIndex);
		String password = appendedEncryptedCredentails.substring(delimiterIndex + 1,
				appendedEncryptedCredentails.length());
		this.emailAddress = getDecryptedEmailAddress(email);
		this.password = getDecrypterPassword(password);

	}

	/**
	 * returns password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * return emailId
	 */
	public String getEmailAddress() {
		return emailAddress;
	}

	/**
	 * returns encrypted email address
	 */
	public String encryptEmailAddress() {
		return EncryptionUtil.encrypt(emailAddress);
	}

	/**
	 * returns encrypted password
	 */
	public String encryptPassword() {
		return EncryptionUtil.encrypt(password);
	}

	private String getDecryptedEmailAddress(String encryptedEmailAddress) {
		return EncryptionUtil.decrypt(encryptedEmailAddress);
	}

	private String getDecrypterPassword(String encryptedPassword) {
		return EncryptionUtil.decrypt(encryptedPassword);
	}

	/**
	 * The result is the format the one-argument constructor reads back.
	 */
	public String getAppendedEncryptedCredentials() {
		return encryptEmailAddress() + DELIMITER + encryptPassword();
	}

}
