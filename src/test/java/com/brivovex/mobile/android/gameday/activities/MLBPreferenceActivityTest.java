/*
 * Opens the settings from the extras and checks that each summary follows the chosen entry and
 * matches the stored value the app reads. choose taps a row, then clicks the matching item in the
 * list dialog that opens.
 */
package com.brivovex.mobile.android.gameday.activities;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.brivovex.mobile.android.gameday.AppHost;
import com.brivovex.mobile.android.gameday.GamedayApplication;
import com.brivovex.mobile.android.gameday.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 11: the settings, from Extras > Preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class MLBPreferenceActivityTest {

    @Before
    public void standIn() throws Exception {
        AppHost.useStandIn();
    }

    /** Taps a setting and picks an entry in its list. */
    private static void choose(AppHost host, int row, String entry) {
        // Tapping a list preference opens its dialog; the dialog's list is taken from the latest
        // dialog.
        NewsVideoSteps.tap(host, host.<PreferenceActivity>screen().getListView(), row, 100);
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks each entry whose text matches; when no entry matches, the dialog stays open and
        // nothing changes.
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(entries.getItemAtPosition(i).toString())) {
                entries.performItemClick(null, i, i);
            }
        }
        host.run(100);
    }

    @Test
    public void summariesShowTheChoicesThatTheAppReads() throws Exception {
        AppHost host = NewsVideoSteps.start();
        NewsVideoSteps.pick(host, R.id.editorialvideo_menu_item06, 200);
        NewsVideoSteps.tap(host, host.<MoreActivity>screen().getListView(), 0, 200);
        assertEquals("Gameday\nFavorite team\nSelect favorite team\nRadio on low memory\nStop the radio\n"
                + "Scoreboard refresh\n15 seconds\nWidget refresh\n15 seconds\n", host.text());
        GamedayApplication app = (GamedayApplication) host.screen().getApplication();
        // Before any choice, the low-memory setting reads "0", which matches the summary "Stop the
        // radio".
        assertEquals("unset, the radio does what the summary says", "0", app.getAudioLowMemorySetting());

        // Rows follow the list's order: team, radio, scoreboard, widget.
        choose(host, 0, "St. Louis Cardinals");
        choose(host, 1, "Keep playing");
        choose(host, 2, "1 minute");
        choose(host, 3, "5 minutes");
        assertEquals("Gameday\nFavorite team\nSt. Louis Cardinals\nRadio on low memory\nKeep playing\n"
                + "Scoreboard refresh\n1 minute\nWidget refresh\n5 minutes\n", host.text());
        // "Keep playing" is stored as "1".
        assertEquals("1", app.getAudioLowMemorySetting());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Refresh choices are stored as seconds, so 1 minute becomes "60" and 5 minutes becomes
        // "300"; the team is stored by its id.
        assertEquals("stored as the scoreboard and the widget read them", "138 60 300",
                prefs.getString("favTeamId", null) + " " + prefs.getString("scoreboardRefreshSelectedPref", null)
                + " " + prefs.getString("widgetRefreshSelectedPref", null));
    }
}
