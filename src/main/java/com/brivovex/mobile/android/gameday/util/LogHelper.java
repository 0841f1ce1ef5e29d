/*
 * Gates android.util.Log calls behind two package-visible switches: logging controls d, i and w,
 * and logerrors controls both e overloads. Every tag gets tagPrefix prepended.
 */
package com.brivovex.mobile.android.gameday.util;

import android.util.Log;

/**
 * 
 * Wrapper around Log that prefixes tags and can be switched off.
 *
 */
public class LogHelper {

	/**
	 * Both switches start false, so nothing is logged until code in this package sets them.
	 */
	static boolean logging = false;
	static boolean logerrors = false;
	static String tagPrefix = "ATBAT-";
	
	public LogHelper() {
		
	}
	
	public static void d(String aTag, String aMessage) {
    	// The caller still builds the message string when logging is off; only the Log call is
    	// skipped.
    	if (logging) {
    		Log.d(tagPrefix + aTag, aMessage);
    	}
    }
    
	public static void i(String aTag, String aMessage) {
    	if (logging) {
    		Log.i(tagPrefix + aTag, aMessage);
    	}
    }
    public static void e(String aTag, String aMessage) {
    	if (logerrors) {
    		Log.e(tagPrefix	+ aTag, aMessage);
    	}
    }
    
    public static void e(String aTag, String aMessage, Throwable aTr) {
    	if (logerrors) {
    		Log.e(tagPrefix + aTag, aMessage, aTr);
    	}
    }
    
    public static void w(String aTag, String aMessage) {
    	if (logging) {
    		Log.w(tagPrefix + aTag, aMessage);
    	}
    }
    
    public static void w(String aTag, Throwable aTr) {
    	if (logging) {
    		Log.w(tagPrefix + aTag, aTr);
    	}
    }
    
    public static void w(String aTag, String aMessage, Throwable aTr) {
    	if (logging) {
    		Log.w(tagPrefix + aTag, aMessage, aTr);
    	}
    }
}
