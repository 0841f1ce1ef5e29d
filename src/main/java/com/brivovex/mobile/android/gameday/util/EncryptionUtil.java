package com.brivovex.mobile.android.gameday.util;

public class EncryptionUtil {
	
	// Currently a no-op: values are returned unchanged.
	
    /**
     *
     * @param aValue text data to be encrypted for storage
     * @return the value unchanged
     */
    public static String encrypt(final String aValue) {
    	return aValue;
    }
    /**
     *
     * @param aValue text data to decrypt after retrieving it from storage
     * @return the value unchanged
     */
    public static String decrypt(final String aValue) {
    	return aValue;
    }
}
