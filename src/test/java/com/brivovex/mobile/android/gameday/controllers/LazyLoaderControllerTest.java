/*
 * Checks the footer banner on the scoreboard. Tapping it starts EmbeddedWebViewActivity with the
 * banner's page in the "url" extra, and touching its close area hides it. A second start from the
 * launcher intent then shows that the closed state survives the reload of the extras, and that the
 * app lands on NewsIndexActivity with the offseason announcement text.
 */
package com.brivovex.mobile.android.gameday.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brivovex.mobile.android.gameday.AppHost;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.activities.EmbeddedWebViewActivity;
import com.brivovex.mobile.android.gameday.activities.MainActivity;
import com.brivovex.mobile.android.gameday.activities.NewsIndexActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The extras loaded at start: the banner under the scoreboard and the announcement (kept for the
 * news screen in the offseason).
 */
@RunWith(RobolectricTestRunner.class)
public class LazyLoaderControllerTest {

    @Before
    public void standIn() throws Exception {
        AppHost.useStandIn();
    }

    @Test
    public void showsTheBannerUntilClosedAndTheAnnouncement() {
        AppHost host = AppHost.launch();
        MainActivity main = ScoreboardControllerTest.openScoreboard(host);
        View footer = main.findViewById(R.id.scoreboardfooter);
        assertTrue(footer.isShown());
        main.findViewById(R.id.banner).performClick();
        Intent link = ScoreboardControllerTest.started(main);
        assertEquals(EmbeddedWebViewActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("http://www.sports.example/mobile/offseason.html", link.getStringExtra("url"));

        // A single ACTION_DOWN at (1, 1) is enough for the close wrapper to hide the footer;
        // unlike the touch helper in ScoreboardControllerTest, no ACTION_UP follows.
        long t = SystemClock.uptimeMillis();
        main.findViewById(R.id.closewrapper).dispatchTouchEvent(
                MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(footer.isShown());
        // The launcher icon again: the extras load anew, and the app goes to the news.
        main.startActivity(main.getPackageManager().getLaunchIntentForPackage(main.getPackageName()));
        // One and a half seconds lets the relaunch fetch the extras again and move to the next
        // screen before the checks run.
        host.run(1500);
        assertEquals("closed banners stay closed", View.GONE, footer.getVisibility());
        assertEquals(NewsIndexActivity.class, host.screen().getClass());
        assertTrue(host.text().contains("Scores are final for 2010. News and videos keep coming all winter."));
    }
}
