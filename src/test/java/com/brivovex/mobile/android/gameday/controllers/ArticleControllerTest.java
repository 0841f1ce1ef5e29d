/*
 * Opens an article from the news list and drives the reader's footer with ACTION_DOWN touches at
 * chosen x positions. After each touch it checks the page counter text and the HTML last loaded
 * into the web view. A second test taps an article without running the host and sleeps while the
 * load finishes off the main thread. It then destroys the activity and only afterwards idles the
 * main looper, so the result reaches a destroyed screen.
 */
package com.brivovex.mobile.android.gameday.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.brivovex.mobile.android.gameday.AppHost;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.activities.NewsVideoSteps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reader's footer: its left third shows the previous headline's article, its right third the
 * next one, wrapping at both ends; a missing article is told in the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleControllerTest {

    @Before
    public void standIn() throws Exception {
        AppHost.useStandIn();
    }

    @Test
    public void footerPagesBothWaysAndWraps() throws Exception {
        AppHost host = NewsVideoSteps.start();
        Activity news = host.screen();
        NewsVideoSteps.tap(host, (ListView) news.findViewById(R.id.newslist), 1, 500);
        View footer = news.findViewById(R.id.articlefooter);
        WebView page = news.findViewById(R.id.webview);
        // Row 1 of the news list opens as article 2 of 3.
        assertEquals("2 of 3\n", host.text());

        // A touch in the middle third changes nothing.
        touch(host, footer, footer.getWidth() / 2);
        assertEquals("2 of 3\n", host.text());
        // At the right edge, article 3 is missing, so the reader shows the notice and keeps the
        // counter at 2 of 3.
        touch(host, footer, footer.getWidth() - 1);
        assertEquals("This article is not available.\n2 of 3\n", host.text());
        // A second right touch wraps past 3 to article 1.
        touch(host, footer, footer.getWidth() - 1);
        assertEquals("1 of 3\n", host.text());
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h2>Giants one win from the title</h2>"));
        // From 1, the first left touch wraps to the missing article 3 and the second moves on to
        // 2.
        touch(host, footer, 1);
        touch(host, footer, 1);
        assertEquals("2 of 3\n", host.text());
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h2>Rangers regroup after Game 4 shutout</h2>"));
    }

    @Test
    public void closingTheNewsWhileAnArticleLoadsDoesNotCrash() throws Exception {
        AppHost host = NewsVideoSteps.start();
        Activity news = host.screen();
        NewsVideoSteps.tap(host, (ListView) news.findViewById(R.id.newslist), 1, 0);
        // the article arrives while the screen closes, before the main looper runs again
        Thread.sleep(1500);
        new Instrumentation().callActivityOnDestroy(news);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(news.isDestroyed());
    }

    /**
     * Each touch is at height 5 with time 0, and only x selects the footer's third. run(400) after
     * each touch lets the article load before the text is read.
     */
    private static void touch(AppHost host, View view, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        host.run(400);
    }
}
