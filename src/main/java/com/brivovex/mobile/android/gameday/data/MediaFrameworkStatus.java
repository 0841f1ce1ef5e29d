/*
 * Defines the media framework's authorization states and integer status codes, where 1 is success
 * and each error code is negative; isSuccess checks a code against that single success value.
 */
package com.brivovex.mobile.android.gameday.data;

/**
 * Class definition of all MediaFramework Constants 
 * 
 */
public class MediaFrameworkStatus {
	
	public enum AuthStatus { AUTHORIZED_STATUS, NOT_AUTHORIZED_STATUS, UNKNOWN_STATUS };
	
	/*
	 * Error Codes
	 */
	public static final int SUCCESS = 1;	
	public static final int REQUESTED_MEDIA_NOT_FOUND = -1000;
	public static final int ERROR_ACCESSING_MEDIA_DAO = -1500;
	public static final int INVALID_MEDIA_STATE = -1600;
	
	public static final int INVALID_APP_ACCOUNT_INFORMATION = -2000;
	
	public static final int INVALID_USER_CREDENTIALS = -3000;
	public static final int SIGN_ON_RESTRICTION = -3500;
	
	public static final int SYSTEM_ERROR = -4000;
	
	/**
	 * Any other value, including 0 or another positive number, is treated as failure.
	 */
	public static boolean isSuccess(int statusCode) {
		return statusCode == SUCCESS;
	}

}
