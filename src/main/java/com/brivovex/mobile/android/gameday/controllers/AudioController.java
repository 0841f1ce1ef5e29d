/*
 * Implements the Controller lifecycle with empty bodies, so creating or destroying it has no
 * effect and it keeps no state.
 */
package com.brivovex.mobile.android.gameday.controllers;

import android.app.Activity;
import android.os.Handler;

public class AudioController implements Controller {

    @SuppressWarnings("unused")
    private static final String TAG = "AudioController";

	@Override
	public void onCreate(final Activity activity, final Handler handler) {

	}

	@Override
	public void onDestroy() {
	}

}
