/*
 * Maps the player status codes declared here to display text; callers pass one of the ON_
 * constants to getStatusTextByCode and get back one of the TEXT_ strings.
 */
package com.brivovex.mobile.android.gameday.data;

public class StatusBean {
	public static final String STATUS_PROPERTY_NAME = "_status";
	public static final String TEXT_INITIALIZE = "Initializing player";
	public static final String TEXT_BUFFERING = "Buffering...";
	public static final String TEXT_CONNECTED = "Playing";
	public static final String TEXT_RETRY_CONNECTING_AUDIO_FEED = "Retrying Connect to feed...";
	public static final String TEXT_PAUSED = "Paused";
	public static final String TEXT_LOW_MEMORY = "Low Memory";
	public static final String TEXT_NETWORK_ERROR = "Network Error";
	public static final String TEXT_FINISHED_AUDIO_FEED = "Audio no longer available";
	public static final String TEXT_CONNECTION_FAILED = "Unable to connect";
	public static final String TEXT_NETWORK_CONNECTION_CHECK = "Checking network connection";
	
	/**
	 * Status codes are plain ints and are not contiguous, since 8 is not declared, and only some
	 * of them have a text mapping in getStatusTextByCode.
	 */
	public static final int ON_ERROR = 1;
	public static final int ON_COMPLETION = 2;
	public static final int ON_BUFFERING = 3;
	public static final int ON_PREPARED = 4;	
	public static final int ON_START = 5;	
	public static final int ON_INITIALIZE = 6;		
	public static final int ON_PAUSE = 7;
	public static final int ON_NETWORK_ERROR = 9;
	public static final int ON_NETWORK_CONNECTION_CHECK = 10;
	public static final int ON_RETRY_CONNECTING_FEED = 11;
	public static final int ON_LOW_MEMORY = 12;
	public static final int ON_INITIALIZE_COMPLETE = 13;
	public static final int ON_INITIALIZE_TIMEOUT = 14;
	
	
	/**
	 * Looks the code up in a switch; for example ON_PREPARED (4) yields "Playing" and ON_ERROR (1)
	 * yields "Unable to connect".
	 */
	public static String getStatusTextByCode(int statusCode){
		// Default for codes without a case, such as ON_START, ON_INITIALIZE_COMPLETE,
		// ON_INITIALIZE_TIMEOUT or any unknown number, so the result is never null.
		String statusText = "";
		switch(statusCode){
		case ON_ERROR:
			statusText = StatusBean.TEXT_CONNECTION_FAILED;	
			break;
		case ON_NETWORK_ERROR:
			statusText = StatusBean.TEXT_NETWORK_ERROR;	
			break;
		case ON_LOW_MEMORY:
			statusText = StatusBean.TEXT_LOW_MEMORY;	
			break;
		case ON_RETRY_CONNECTING_FEED:
			statusText = StatusBean.TEXT_RETRY_CONNECTING_AUDIO_FEED;	
			break;
		case ON_COMPLETION:
			statusText = StatusBean.TEXT_FINISHED_AUDIO_FEED;	
			break;
		case ON_BUFFERING:
			statusText = StatusBean.TEXT_BUFFERING;	
			break;
		case ON_PREPARED:
			statusText = StatusBean.TEXT_CONNECTED;	
			break;
		case ON_INITIALIZE:
			statusText = StatusBean.TEXT_INITIALIZE;	
			break;
		case ON_PAUSE:
			statusText = StatusBean.TEXT_PAUSED;	
			break;
		case ON_NETWORK_CONNECTION_CHECK:
			statusText = StatusBean.TEXT_NETWORK_CONNECTION_CHECK;	
			break;
		}
		
		return statusText;
	}	
}
