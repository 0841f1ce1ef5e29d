/*
 * Drives the postseason series list through NewsVideoSteps with the postseason and general data
 * folders. The first news row opens the series list, and a series opens its news screen. After
 * switching to the video menu, the same list opens a video search for the series instead. Each
 * step compares host.text() with the exact expected text, so an added, missing or reordered line
 * fails the test.
 */
package com.brivovex.mobile.android.gameday.activities;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.brivovex.mobile.android.gameday.AppHost;
import com.brivovex.mobile.android.gameday.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 7: in the postseason, the enabled series, each with its news or its videos.
 */
@RunWith(RobolectricTestRunner.class)
public class PostSeasonSeriesListActivityTest {

    @Before
    public void standIn() throws Exception {
        // Passes the postseason folder along with stubs/data, so that the first news row leads to
        // the series list asserted below.
        AppHost.useStandIn("stubs/postseason", "stubs/data");
    }

    @Test
    public void seriesOpenTheirNewsFromTheNewsAndTheirVideosFromTheVideos() throws Exception {
        AppHost host = NewsVideoSteps.start();
        // Row 0 of the news list is the entry that opens the series list, which must show the two
        // series in this order.
        NewsVideoSteps.tap(host, (ListView) host.screen().findViewById(R.id.newslist), 0, 500);
        assertEquals("Gameday\nPostseason series\nWorld Series\nAL Championship Series\n", host.text());
        NewsVideoSteps.tap(host, (ListView) host.screen().findViewById(R.id.postseasonlistview), 0, 500);
        assertEquals(NewsResultsActivity.class, host.screen().getClass());
        assertEquals("World Series News\nWorld Series Game 5 preview\nGiants lead the Series three games to one\n"
                + "Nov 01, 9:00 AM, ET\nRangers regroup after Game 4 shutout\n"
                + "Texas needs three straight wins to take the Series\nOct 31, 11:50 PM, ET\n", host.text());
        // Back returns to the series list, so row 1 can be tapped through the same list view id as
        // row 0.
        host.back();
        NewsVideoSteps.tap(host, (ListView) host.screen().findViewById(R.id.postseasonlistview), 1, 500);
        assertEquals("AL Championship Series News\nRangers win the pennant\nTexas reaches its first World Series\n"
                + "Oct 22, 11:30 PM, ET\n", host.text());

        // Switches to the video side through the menu and repeats the route: first video row, then
        // the first series. This time the series must land on VideoSearchableActivity, not
        // NewsResultsActivity.
        NewsVideoSteps.pick(host, R.id.editorialvideo_menu_item04, 500);
        NewsVideoSteps.tap(host, (ListView) host.screen().findViewById(R.id.videolist), 0, 500);
        NewsVideoSteps.tap(host, (ListView) host.screen().findViewById(R.id.postseasonlistview), 0, 500);
        assertEquals(VideoSearchableActivity.class, host.screen().getClass());
        assertEquals("Gameday\nWorld Series\nFinal out: Giants win the World Series\nNov 01, 11:48 PM, ET\n01:12\n"
                + "Three-run homer in the seventh\nNov 01, 11:12 PM, ET\n00:58\n", host.text());
    }
}
