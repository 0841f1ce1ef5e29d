/*
 * Wraps DataSourceManager.TrackingPixel in a source that forwards both calls and records each
 * fetched URL, then drives the app and counts recorded hits by their query parameters. The wrapper
 * is installed before each test, and the saved source is put back after, because the field is
 * static. One test checks page and event hits from launch, terms and Extras, plus a help event
 * sent through the web page's NATIVE interface. The other checks that the stored session time is
 * sent once on the next launch and then reset.
 */
package com.brivovex.mobile.android.gameday.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.WebView;

import com.brivovex.mobile.android.gameday.AppHost;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.activities.EmbeddedWebViewActivity;
import com.brivovex.mobile.android.gameday.activities.MoreActivity;
import com.brivovex.mobile.android.gameday.activities.NewsVideoSteps;
import com.brivovex.mobile.android.gameday.data.DataSource;
import com.brivovex.mobile.android.gameday.data.DataSourceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 12: tracking. The hits are read where the app's DataFetcher hands them to the tracking
 * pixel's source, once the stand-in has answered them.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    private final DataSource pixel = DataSourceManager.TrackingPixel;
    /**
     * A synchronized list; it is copied to an array before reading, so each count works on a fixed
     * snapshot.
     */
    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void standIn() throws Exception {
        AppHost.useStandIn();
        DataSourceManager.TrackingPixel = new DataSource() {
            public String getURL(Map params) throws Exception {
                return pixel.getURL(params);
            }

            public Object fetchAndParse(String url, Map params) throws Exception {
                // The URL is recorded only after the wrapped fetch returns, so a fetch that throws
                // adds no hit.
                Object answer = pixel.fetchAndParse(url, params);
                hits.add(url);
                return answer;
            }
        };
    }

    @After
    public void pixel() {
        DataSourceManager.TrackingPixel = pixel;
    }

    /** How many hits reached the pixel with all these parameters. */
    private int hits(String... params) {
        int n = 0;
        for (String hit : hits.toArray(new String[0])) {
            // The part before "?" must be the pixel path ending in digits. The query is split on
            // "&" and must contain every given pair exactly, so "c4=1.0" matches only that value.
            String[] url = hit.split("\\?");
            if (url[0].matches("http://track\\.sports\\.example/b/ss/\\d+")
                    && Arrays.asList(url[1].split("&")).containsAll(Arrays.asList(params))) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void pagesAndEventsReachThePixelWithTheirParameters() throws Exception {
        AppHost host = NewsVideoSteps.start();
        NewsVideoSteps.pick(host, R.id.editorialvideo_menu_item06, 200);
        NewsVideoSteps.tap(host, host.<MoreActivity>screen().getListView(), 1, 200);
        WebView web = host.screen().findViewById(R.id.webview);
        ((EmbeddedWebViewActivity) shadowOf(web).getJavascriptInterface("NATIVE")).track("help", "help index");
        host.run(300);

        assertEquals(hits.toString(), 1, hits("ch=general", "pageName=clickevent", "c6=appstart", "c2=" + Build.MODEL,
                "c3=" + Build.VERSION.RELEASE, "c4=1.0", "c5=" + Build.BRAND, "c16=mobile"));
        assertTrue(hits("ch=news", "pageName=newsindex", "c22=mlb") > 0);
        assertEquals(1, hits("ch=extras", "pageName=clickevent", "c6=accepttermsandconditions"));
        assertTrue(hits("ch=extras", "pageName=extrasindex") > 0);
        assertEquals(1, hits("ch=help", "pageName=help+index", "c4=1.0"));
    }

    @Test
    public void theNextStartSendsTheLastSessionsTimeOnceInSeconds() throws Exception {
        AppHost host = NewsVideoSteps.start();
        // Backing out twice ends the session, and its length is stored under timeusage in
        // milliseconds.
        host.back().back();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("trackPreferences", 0);
        long usage = prefs.getLong("timeusage", 0);
        assertTrue(usage > 1000);

        AppHost.launch().run(500);
        // For example, a stored 2345 ms is sent as c18=2, after which the stored value is zeroed.
        assertEquals(hits.toString(), 1, hits("c6=append", "c18=" + usage / 1000, "c19=0"));
        assertEquals(0, prefs.getLong("timeusage", -1));
    }
}
