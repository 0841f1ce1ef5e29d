/*
 * Shows the blackout notice screen, with a map centred on the viewer's postal area. The zip and
 * country extras are geocoded into _lat and _lon, the map is centred there, and an overlay draws a
 * marker from those same fields on each redraw. A help button opens an FAQ page in the embedded
 * web view. The notice text is chosen from the country and keyword extras.
 */
package com.brivovex.mobile.android.gameday.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.util.LogHelper;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

public class BlackoutActivity extends MapActivity
{
    public static final String TAG = "BlackoutActivity";
    public static final String ACTIVITY_LOCATION = "com.brivovex.mobile.android.gameday.Location";
    
    // geographic point -- required by the MapView
    private double _lat;
    /**
     * Set only from a successful geocoder result; the overlay that reads them is added in that
     * same step, so it never draws unset values.
     */
    private double _lon;
    
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blackout);
        setTheme(android.R.style.Theme_Black);
        
        // center on the zip code and country passed in the intent
        String country = getIntent().getStringExtra("country");
        String zip = getIntent().getStringExtra("zip");
        String keyword = getIntent().getStringExtra("keyword");
        
        // Both extras are needed for geocoding; without them the map keeps its default view and no
        // marker is added.
        if ((country != null) && (zip != null))
        {
            try
            {
                MapView map = (MapView)findViewById(R.id.blackoutmap);
                Geocoder geocoder = new Geocoder(this);
                // The query is "zip,country", for example "10001,US", and at most one match is
                // requested. Geocoder can throw on network failure; the catch below logs it so the
                // rest of the screen still loads.
                List<Address> address = geocoder.getFromLocationName(zip + "," + country, 1);
                if (address.size() > 0)
                {
                    Address result = address.get(0);
                    if (result.hasLatitude() && result.hasLongitude())
                    {
                        _lat = result.getLatitude();
                        _lon = result.getLongitude();
    
                        // GeoPoint takes integer microdegrees; for example, 40.7506 becomes
                        // 40750600, and the cast truncates toward zero.
                        GeoPoint pt_zip = new GeoPoint((int)(_lat * 1e6), (int)(_lon * 1e6)); 
                        map.setSatellite(false);
                        MapController controller = map.getController();
                        controller.setCenter(pt_zip);
                        controller.setZoom(7);
                        LocationOverlay overlay = new LocationOverlay();
                        map.getOverlays().add(overlay);
                    }
                }
            }
            catch (Throwable t)
            {
                Log.d(TAG, t.getClass().getName() + " " + t.getMessage());
            }
        }
        
        Button btn = (Button) this.findViewById(R.id.btnBlackoutHelp);
        btn.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(BlackoutActivity.this, EmbeddedWebViewActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("title", "MLB Help");
                intent.putExtra("url", "http://help.example/atbat/android/faq/?ref=android2010v2");
                intent.putExtra("hscroll", true);
                intent.putExtra("hasCloseButton", true);
                
                startActivity(intent);
            }
        });
        
        // With no keyword, the layout's text stays as it is. With a keyword but no country, the
        // text is also unchanged. "US" or "USA" (any case) picks the national text for the
        // national keyword and the local text for any other keyword; any other country picks the
        // international text.
        if (keyword != null)
        {
            TextView fldWarning = (TextView) findViewById(R.id.blackoutnotice_txt);
            String txt = fldWarning.getText().toString();
            if (country != null)
            {
                if (country.equalsIgnoreCase("US") || country.equalsIgnoreCase("USA"))
                {
                    if ("MLB_NATIONAL_BLACKOUT".equals(keyword))
                        txt = getString(R.string.blackoutNational);
                    else
                        txt = getString(R.string.blackoutLocal);
                }
                else
                    txt = getString(R.string.blackoutInternational);
            }
            
            fldWarning.setText(txt);
        }
    }

    
    @Override
    public void onNewIntent(Intent intent)
    {
        LogHelper.d(TAG, "onNewIntent");
        getIntent().hasExtra(ACTIVITY_LOCATION);
    }

    
    @Override
    protected boolean isRouteDisplayed()
    {
        // MapActivity requires this; false reports that no route is shown.
        return false;
    }

    
    /**
     * Marker overlay drawn at the outer activity's _lat/_lon.
     */
    private class LocationOverlay extends Overlay
    {
        public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) 
        {
            super.draw(canvas, mapView, shadow);
    
            Paint paint = new Paint();
            Point myScreenCoords = new Point();

            // The screen position is recomputed on every draw, because panning or zooming changes
            // the projection.
            GeoPoint p = new GeoPoint((int)(_lat * 1e6), (int)(_lon * 1e6));
            mapView.getProjection().toPixels(p, myScreenCoords);
            paint.setStrokeWidth(1);
            paint.setARGB(255, 255, 0, 0);
            paint.setStyle(Paint.Style.STROKE);

            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.location);
            // For a 32x48 bitmap at screen point (100,200), dx is 16 and dy is 48, so the bitmap
            // is drawn at (84,152).
            int dx = bmp.getWidth() / 2;
            int dy = bmp.getHeight();
            
            // anchor the marker's bottom center on the location
            canvas.drawBitmap(bmp, myScreenCoords.x - dx, myScreenCoords.y - dy, paint);
            // In the maps library, returning true from this draw method asks for another draw
            // right away.
            return true;
        }       
    }
}
