/*
 * Provides a shared options menu for the activities that extend it, plus an in-app video search.
 * onCreateOptionsMenu inflates the menu and reads the application's offseason flag to retitle the
 * first item and choose between two alternative items. onOptionsItemSelected maps each menu id to
 * a screen, sometimes adding extras, back-stack flags or a tracking call. Ids it does not
 * recognise go to the base Activity.
 */
package com.brivovex.mobile.android.gameday.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.brivovex.mobile.android.gameday.GamedayApplication;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.tracking.Tracker;
import com.brivovex.mobile.android.gameday.util.LogHelper;

/**
 * This is the base activity class for the menu
 */
public class BaseIndexActivity extends Activity
{
    static final int MENU_ITEM_SEARCH_PLAYER = 0;
    public static final String TAG = "BaseVideoActivity";
    /**
     * Extra key added when the first item opens MainActivity; its value is the string "true", not
     * a boolean.
     */
    static final String INTENT_FROM_MENU = "frommenu";

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflator = getMenuInflater();
        inflator.inflate(R.menu.editorialvideo_menu, menu);

        // The offseason flag lives on the shared application object. Either branch shows exactly
        // one of item03 and item07, so the two never appear together.
        GamedayApplication app = (GamedayApplication) this.getApplicationContext();
        // if we are in the offseason, we want show a 2010 RESULTS button
        if (app.isOffseasonEnabled())
        {
            menu.findItem(R.id.editorialvideo_menu_item01).setTitle("2010 Results");
            menu.findItem(R.id.editorialvideo_menu_item03).setVisible(false);
            menu.findItem(R.id.editorialvideo_menu_item07).setVisible(true);
        } else {
            menu.findItem(R.id.editorialvideo_menu_item01).setTitle("Scoreboard");
            menu.findItem(R.id.editorialvideo_menu_item03).setVisible(true);
            menu.findItem(R.id.editorialvideo_menu_item07).setVisible(false);
        }

        // Returning true lets the menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each recognised id sets this to true; otherwise the result comes from the base class.
        boolean handled = false;

        // Determine which menu item was pressed
        if (item.getItemId() == R.id.editorialvideo_menu_item01)
        {
            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            mainActivityIntent.putExtra(INTENT_FROM_MENU, "true");
            startActivity(mainActivityIntent);

            handled = true;

        } else if (item.getItemId() == R.id.editorialvideo_menu_item02)
        {
            // Opens the standings page in the embedded web view; the URL comes from a string
            // resource so it can change without code edits.
            Intent intent = new Intent(this, EmbeddedWebViewActivity.class);
            intent.putExtra("title", "Standings");
            intent.putExtra("url",
                    getString(R.string.standingsUrl));
            intent.putExtra("hasCloseButton", true);
            startActivity(intent);
            handled = true;
        }
        else if (item.getItemId() == R.id.editorialvideo_menu_item03)
        {
            // The selected game is application-wide state shared across activities; it is reset to
            // null before the audio screen starts.
            final GamedayApplication app = (GamedayApplication)getApplication();
            app.setSelectedGame(null);
            final Intent intent = new Intent(BaseIndexActivity.this, AudioMediaActivity.class);
            this.startActivity(intent);
            handled = true;
        }
        else if (item.getItemId() == R.id.editorialvideo_menu_item04)
        {
            Intent editorialIntent = new Intent(this, EditorialVideoActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, an existing instance in the back stack is brought
            // forward and the activities above it are finished, rather than a second copy being
            // stacked.
            editorialIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(editorialIntent);
            handled = true;
        }
        else if (item.getItemId() == R.id.editorialvideo_menu_item05)
        {
            Intent newsIndexIntent = new Intent(this, NewsIndexActivity.class);
            newsIndexIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newsIndexIntent);
            handled = true;
            // log an index page view for news index
            Tracker.trackShowNewsIndex("mlb");
        }
        else if (item.getItemId() == R.id.editorialvideo_menu_item06)
        {
            Intent moreIntent = new Intent(this, MoreActivity.class);
            startActivity(moreIntent);
            // log a click on more
            Tracker.trackShowExtras();
            handled = true;
        } else if (item.getItemId() == R.id.editorialvideo_menu_item07)
        {
            // Only reachable in the offseason, because item07 is hidden otherwise.
            Intent intent = new Intent(this, EmbeddedWebViewActivity.class);
            intent.putExtra("title", "Postseason 2010");
            intent.putExtra("url",
                    getString(R.string.postseasonUrl));
            intent.putExtra("hasCloseButton", true);
            startActivity(intent);
            handled = true;
        }
        else
        {
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
    
    @Override
    public boolean onSearchRequested()
    {
        LogHelper.d(TAG, "inside onSearchRequested");
        Bundle appData = null;
        // Scopes the search by passing a type in the app-data bundle under
        // VideoSearchableActivity.TYPE. The bundle is only built when the type is non-null;
        // otherwise null app data is passed.
        String appSearchDataString = VideoSearchableActivity.TYPE_ALL_VIDEOS;
        if (appSearchDataString != null) 
        {
          appData = new Bundle();
          appData.putString(VideoSearchableActivity.TYPE, appSearchDataString);
        }
        // Starts with an empty query, asks for the initial query to be selected, and sets
        // globalSearch to false so the app's own searchable activity handles it.
        startSearch("", true, appData, false);
        return true;
    }

}
