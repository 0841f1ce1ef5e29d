/*
 * Declares a two-way action with argument-free forward() and back() operations.
 */
package com.brivovex.mobile.android.gameday.transitions;

public interface Transition {

	void forward();
	void back();
	
}
