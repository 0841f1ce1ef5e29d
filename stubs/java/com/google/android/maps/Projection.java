/*
 * Stand-in for the Google Maps add-on's Projection: Web Mercator around the MapView's centre, 256
 * pixels a tile (see README, "Stand-ins").
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Unlike the add-on's Projection interface, this class offers only toPixels, not fromPixels or
 * metersToEquatorPixels.
 */
public class Projection {

    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        double scale = 256 * Math.pow(2, mapView.zoom);
        GeoPoint center = mapView.center != null ? mapView.center : new GeoPoint(0, 0);
        out.x = (int) Math.round((x(in) - x(center)) * scale) + mapView.getWidth() / 2;
        out.y = (int) Math.round((y(in) - y(center)) * scale) + mapView.getHeight() / 2;
        return out;
    }

    private static double x(GeoPoint p) {
        return (p.getLongitudeE6() / 1e6 + 180) / 360;
    }

    private static double y(GeoPoint p) {
        double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1e6));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
