package com.brivovex.mobile.android.gameday.data;

import android.os.Handler;

import java.util.Map;

/**
 * Super class for all service call to represent success and failure for
 * handling the desired action
 * 
 */
public abstract class OnResponse {

	/**
	 * This stays null until setHandler is called.
	 */
	Handler h;

	/**
	 * returns handler which is post it to another thread updating values in
	 * response of success and failure method
	 * 
	 * @return Handler
	 */
	public Handler getHandler() {
		return h;
	}

	/**
	 * set the handler to post to.
	 */
	public void setHandler(Handler h) {
		this.h = h;
	}

	/**
	 * Subclasses get exactly one of these two callbacks for each response.
	 */
	public abstract void success(Object res, Map headers);

	public abstract void failure(Exception e, Map headers);

}
