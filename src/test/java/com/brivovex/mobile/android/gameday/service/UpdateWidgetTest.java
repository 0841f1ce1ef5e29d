/*
 * Creates a home-screen widget through Robolectric's AppWidgetManager shadow, then runs each
 * UpdateWidget start the app queued, one at a time, until the service stops itself. The tests read
 * the widget's text views for the news it shows, the alarm shadow for when the next refresh is
 * due, and the article screen that a tap opens. The second test also starts the service with a
 * null intent and checks that it schedules the saved interval again.
 */
package com.brivovex.mobile.android.gameday.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.AppHost;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.activities.NewsVideoSteps;
import com.brivovex.mobile.android.gameday.widget.MLBWidget;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Job 13: the home-screen widget (MLBWidget) and its refresher (UpdateWidget), added through the
 * system's AppWidgetManager while the app runs.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateWidgetTest {

    /**
     * Shadows shared by the tests, covering widget creation and views and the scheduled refresh
     * alarms.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    @Before
    public void standIn() throws Exception {
        AppHost.useStandIn();
    }

    /**
     * Runs the services the app started, one start at a time as the system does, each until the
     * service stops itself; what the service then still had pending for itself (its own start
     * from onCreate) is dropped with it.
     */
    private void runServices(AppHost host) {
        List<Intent> starts = new ArrayList<Intent>();
        // All queued starts are taken first because each run can queue more; finish clears those
        // instead of running them.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null;) {
            starts.add(start);
        }
        for (Intent start : starts) {
            // create() followed by startCommand(0, 1) mirrors a system start with flags 0 and
            // start id 1.
            finish(host, Robolectric.buildService(UpdateWidget.class, start).create().startCommand(0, 1));
        }
    }

    private void finish(AppHost host, ServiceController<UpdateWidget> service) {
        // Allows up to 100 steps of 50 ms (5 seconds) for the service to stop itself; it is then
        // destroyed, and any starts it queued are dropped.
        for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            host.run(50);
        }
        service.destroy();
        shadowOf(app).clearStartedServices();
    }

    /** Milliseconds from now to the widget's next refresh. */
    private long nextRefresh() {
        // Measured against wall-clock time; callers allow 3 seconds of slack because the alarm was
        // set slightly earlier.
        return alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheNewsWhileTheAppIsAwayAndATapOpensTheArticle() throws Exception {
        AppHost host = NewsVideoSteps.start();
        int id = widgets.createWidget(MLBWidget.class, R.layout.mlb_appwidget);
        runServices(host);
        View widget = widgets.getViewFor(id);
        // Right after launch the news screen is in front, so the widget still shows its loading
        // text.
        assertEquals("paused while the news is on screen", "Loading...", text(widget, R.id.message_text));

        // Moving to Extras takes the news off screen, and the next run fills the news block with
        // the first of three items.
        NewsVideoSteps.pick(host, R.id.editorialvideo_menu_item06, 200);
        runServices(host);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.news_block).getVisibility());
        assertEquals("Giants one win from the title", text(widget, R.id.news_title));
        assertEquals("1/3", text(widget, R.id.w_index));
        assertEquals("offseason: every 5 minutes", 300000, nextRefresh(), 3000);
        // Firing the alarm and running the service again schedules the next refresh five minutes
        // out once more.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        runServices(host);
        assertEquals(300000, nextRefresh(), 3000);

        // A tap on the news block opens the article in a WebView, and the loaded HTML is read from
        // its shadow.
        widget.findViewById(R.id.news_block).performClick();
        host.run(1500);
        String article = shadowOf((WebView) host.screen().findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(article, article.contains("The Giants can close out the Series tonight."));
    }

    @Test
    public void waitsThePreferredIntervalWhilePausedAndSurvivesARestartWithoutIntent() throws Exception {
        // A saved widget interval of "60", which the check below expects as a 60000 ms delay.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("widgetRefreshSelectedPref", "60").commit();
        AppHost host = NewsVideoSteps.start();
        widgets.createWidget(MLBWidget.class, R.layout.mlb_appwidget);
        runServices(host);
        assertEquals(60000, nextRefresh(), 3000);

        // The system restarts a sticky service with no intent.
        app.getSystemService(AlarmManager.class).cancel(alarms.peekNextScheduledAlarm().operation);
        assertNull(alarms.peekNextScheduledAlarm());
        // Cancelling the alarm first shows that the rescheduled one comes from this restart, which
        // calls onStart with a null intent and start id 2.
        ServiceController<UpdateWidget> restarted = Robolectric.buildService(UpdateWidget.class).create();
        restarted.get().onStart(null, 2);
        finish(host, restarted);
        assertEquals(60000, nextRefresh(), 3000);
    }
}
