/*
 * Stand-in for the Google Maps add-on's Overlay: something a MapView draws over its map (see
 * README, "Stand-ins").
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * Returns true to be drawn again; this stand-in draws each frame anyway.
     */
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        draw(canvas, mapView, shadow);
        return false;
    }
}
