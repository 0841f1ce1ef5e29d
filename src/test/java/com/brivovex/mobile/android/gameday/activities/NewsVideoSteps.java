package com.brivovex.mobile.android.gameday.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.brivovex.mobile.android.gameday.AppHost;
import com.brivovex.mobile.android.gameday.data.DataFetcher;
import com.brivovex.mobile.android.gameday.data.DataSourceManager;
import com.brivovex.mobile.android.gameday.models.TeamModel;

import java.util.Collections;
import java.util.Map;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * What a user does on the news and video screens: the tests of those screens share these steps.
 */
public class NewsVideoSteps {

    /**
     * Launches the app, taps the splash away once the server's extras are in (the news screen
     * reads the postseason flag from them as it opens) and accepts the terms: the news is on screen.
     */
    public static AppHost start() throws Exception {
        AppHost host = AppHost.launch();
        Map<String, Object> extras = Collections.<String, Object>singletonMap("context", host.screen());
        for (int i = 0; i < 100 && DataFetcher.peek(DataSourceManager.Extras, extras) == null; i++) {
            host.run(20);
        }
        host.screen().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        return accept(host.run(1000));
    }

    /** Taps Accept in the terms dialog. */
    public static AppHost accept(AppHost host) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return host.run(100);
    }

    /** Opens the screen's options menu as the system builds it. */
    public static RoboMenu menu(AppHost host) {
        RoboMenu menu = new RoboMenu(host.screen());
        host.screen().onCreateOptionsMenu(menu);
        return menu;
    }

    /** Picks an item of the screen's options menu. */
    public static AppHost pick(AppHost host, int itemId, long millis) {
        MenuItem item = menu(host).findItem(itemId);
        host.screen().onOptionsItemSelected(item);
        return host.run(millis);
    }

    /** Picks a club in a team spinner. */
    public static AppHost pick(AppHost host, Spinner spinner, String clubId, long millis) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((TeamModel) spinner.getItemAtPosition(i)).clubId.equals(clubId)) {
                spinner.setSelection(i);
            }
        }
        return host.run(millis);
    }

    /** Scrolls a list to a row and taps it: the row's own click listener, if any, else the list's. */
    public static AppHost tap(AppHost host, ListView list, int position, long millis) {
        list.setSelection(position);
        host.run(20);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (!row.performClick()) {
            list.performItemClick(row, position, position);
        }
        return host.run(millis);
    }
}
