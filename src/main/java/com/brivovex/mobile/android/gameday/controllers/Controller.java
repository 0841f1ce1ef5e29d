/*
 * Lifecycle contract for screen controllers: onCreate binds one to an activity and handler, and
 * onDestroy releases it.
 */
package com.brivovex.mobile.android.gameday.controllers;

import android.app.Activity;
import android.os.Handler;

public interface Controller {

    public void onCreate(Activity activity, Handler handler);

    public void onDestroy();

}
