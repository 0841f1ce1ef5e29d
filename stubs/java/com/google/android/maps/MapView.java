/*
 * Stand-in for the Google Maps add-on's MapView, which can't be had here: it keeps its centre and
 * zoom, projects points to pixels and draws its overlays on a plain background, without map tiles
 * (see README, "Stand-ins").
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    GeoPoint center;
    int zoom = 1;
    private boolean satellite;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? Color.rgb(60, 80, 60) : Color.rgb(225, 230, 215));
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false, getDrawingTime());
        }
    }
}
