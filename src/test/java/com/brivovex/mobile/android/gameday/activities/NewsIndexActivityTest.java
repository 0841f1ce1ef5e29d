/*
 * Checks the news screen: three league headlines, the article reader built from HTML, an
 * unavailable article, the team filter, and the visible menu items. Each menu item is then picked
 * and its screen checked, using back to return to the news between them.
 */
package com.brivovex.mobile.android.gameday.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import com.brivovex.mobile.android.gameday.AppHost;
import com.brivovex.mobile.android.gameday.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * Job 6: the headlines of all clubs and of one team, the article reader, the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsIndexActivityTest {

    @Before
    public void standIn() throws Exception {
        AppHost.useStandIn();
    }

    @Test
    public void headlinesOpenInTheReaderByTeamAndTheMenuLeadsOn() throws Exception {
        AppHost host = NewsVideoSteps.start();
        NewsIndexActivity news = host.screen();
        ListView list = news.findViewById(R.id.newslist);
        // Exactly three headlines arrive for all clubs.
        assertEquals(3, list.getCount());

        // Tapping row 0 opens the reader, labeled by the article's position out of three.
        NewsVideoSteps.tap(host, list, 0, 500);
        assertEquals("1 of 3\n", host.text());
        // The reader renders through loadDataWithBaseURL, so the HTML is read from the last such
        // call.
        String html = shadowOf((WebView) news.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h2>Giants one win from the title</h2>Lane takes the ball for Game 5 in"
                + " Arlington<br/><b>By Dana Whitley / sports.example</b><br/>Nov 01, 10:15 AM, ET<br/>"));
        assertTrue(html, html.contains("The Giants can close out the Series tonight."));

        host.back();
        // The third headline has no article body, so the reader shows a notice.
        NewsVideoSteps.tap(host, list, 2, 500);
        assertTrue(host.text(), host.text().contains("This article is not available."));
        host.back();
        assertTrue(host.text(), host.text().startsWith("League Headlines\nGiants one win from the title\n"));

        // The team filter replaces the league headlines with that team's only.
        NewsVideoSteps.pick(host, (Spinner) news.findViewById(R.id.spinner), "nyy", 500);
        assertTrue(host.text(), host.text().contains("Yankees begin their offseason review"));
        assertFalse(host.text(), host.text().contains("Giants one win"));

        StringBuilder titles = new StringBuilder();
        RoboMenu menu = NewsVideoSteps.menu(host);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Hidden items are skipped, so only visible titles are compared.
            titles.append(item.isVisible() ? item.getTitle() + "," : "");
        }
        assertEquals("2010 Results,Standings,Video,News,Postseason 2010,More,", titles.toString());
        NewsVideoSteps.pick(host, R.id.editorialvideo_menu_item02, 200);
        assertTrue(host.text(), host.text().startsWith("Standings\n"));
        host.back();
        NewsVideoSteps.pick(host, R.id.editorialvideo_menu_item07, 200);
        assertTrue(host.text(), host.text().startsWith("Postseason 2010\n"));
        host.back();
        NewsVideoSteps.pick(host, R.id.editorialvideo_menu_item06, 200);
        assertEquals(MoreActivity.class, host.screen().getClass());
        host.back();
        // Item 01 leads to MainActivity.
        NewsVideoSteps.pick(host, R.id.editorialvideo_menu_item01, 500);
        assertEquals(MainActivity.class, host.screen().getClass());
    }
}
