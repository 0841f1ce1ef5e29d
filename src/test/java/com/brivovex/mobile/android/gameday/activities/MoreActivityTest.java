/*
 * Opens the extras list from the news menu and checks its rows with and without cached extras.
 * Preferences and Help open their screens. Quit always kills the process, but the app package is
 * killed in the background only when no widget exists.
 */
package com.brivovex.mobile.android.gameday.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.os.Process;
import android.webkit.WebView;
import android.widget.ListView;

import com.brivovex.mobile.android.gameday.AppHost;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.data.DataFetcher;
import com.brivovex.mobile.android.gameday.widget.MLBWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/**
 * Job 11: the extras ("More") from the news menu: preferences, the server's extras and quit (its
 * terms: TermsAndConditionsControllerTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

    @Before
    public void standIn() throws Exception {
        AppHost.useStandIn();
    }

    private static ListView openExtras(AppHost host) {
        // Menu item 06 opens the extras; the list is the MoreActivity's own list view.
        NewsVideoSteps.pick(host, R.id.editorialvideo_menu_item06, 200);
        return host.<MoreActivity>screen().getListView();
    }

    /** The package that the hard kill ended in the background, null if none. */
    private static String killedInBackground() {
        // Reads the package the ActivityManager shadow recorded as killed in the background.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).getBackgroundPackage();
    }

    @Test
    public void opensEachExtraAndQuitEndsTheApp() throws Exception {
        AppHost host = NewsVideoSteps.start();
        ListView list = openExtras(host);
        assertEquals("Gameday\nPreferences\nHelp\nTerms of Use\nQuit\n", host.text());

        NewsVideoSteps.tap(host, list, 0, 200);
        assertEquals(MLBPreferenceActivity.class, host.screen().getClass());
        host.back();
        NewsVideoSteps.tap(host, list, 1, 200);
        // Help loads its page into the in-app WebView.
        assertEquals("http://www.sports.example/mobile/help.html",
                shadowOf((WebView) host.screen().findViewById(R.id.webview)).getLastLoadedUrl());
        host.back();
        // Row 3 is Quit.
        NewsVideoSteps.tap(host, list, 3, 200);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals("hard kill without a widget", "com.brivovex.mobile.android.gameday", killedInBackground());
    }

    @Test
    public void withoutCachedExtrasTheOfflineListAndWithAWidgetASoftKill() throws Exception {
        AppHost host = NewsVideoSteps.start();
        DataFetcher.clearCache(); // as MainActivity's onDestroy leaves it
        // With a widget registered, Quit kills only the process and kills no package.
        shadowOf(AppWidgetManager.getInstance(host.screen())).createWidget(MLBWidget.class, R.layout.mlb_appwidget);
        ListView list = openExtras(host);
        // Without cached extras, the list shrinks to four rows and Quit moves to row 2.
        assertEquals("Gameday\nPreferences\nTerms and Conditions\nQuit\n", host.text());

        NewsVideoSteps.tap(host, list, 2, 200);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(killedInBackground());
    }
}
