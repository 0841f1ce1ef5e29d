/*
 * Stand-in for the Google Maps add-on's MapActivity, which can't be had here: an Activity that
 * hosts a MapView (see README, "Stand-ins").
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    /**
     * Whether the activity shows a route; the real add-on asks it for its usage terms.
     */
    protected abstract boolean isRouteDisplayed();
}
