/*
 * Sends search intents to VideoSearchableActivity the way the system search dialog does, then
 * compares the shown results text. The searches cover a phrase with one hit, a word with two, and
 * a word with none, and one Back then reaches the news index. A second test points the data at an
 * empty folder so a player-id search fails. It then restores the data and uses the reload button
 * to repeat the same search with the same extras.
 */
package com.brivovex.mobile.android.gameday.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.VideoView;

import com.brivovex.mobile.android.gameday.AppHost;
import com.brivovex.mobile.android.gameday.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 8, video search: words from the search dialog, what a search without hits shows, and a
 * search that can't load.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoSearchableActivityTest {

    @Before
    public void standIn() throws Exception {
        AppHost.useStandIn();
    }

    @Test
    public void searchDialogFindsClipsByWordsOrNone() throws Exception {
        AppHost host = NewsVideoSteps.start();
        search(host, "home run");
        assertEquals("Gameday\nResults for \"home run\"\nThree-run homer in the seventh\nNov 01, 11:12 PM, ET\n00:58\n",
                host.text());
        // Tapping row 1 of the results opens the player, whose view is given the clip's low URL.
        NewsVideoSteps.tap(host, (ListView) host.screen().findViewById(R.id.videolist), 1, 200);
        assertEquals("http://stream.sports.example/clips/8002_low.ts",
                shadowOf((VideoView) host.screen().findViewById(R.id.videoplayerview)).getVideoPath());
        // Back from the player returns to the results, whose search button is pressed before the
        // next search is sent.
        host.back().screen().findViewById(R.id.search_button).performClick();
        search(host, "celebration");
        assertEquals("Gameday\nResults for \"celebration\"\nFinal out: Giants win the World Series\n"
                + "Nov 01, 11:48 PM, ET\n01:12\nPhillies clinch the division\nSep 28, 7:15 PM, ET\n02:30\n",
                host.text());
        // One word instead of two finds no clip, and the list shows its empty text.
        search(host, "homerun");
        assertEquals("Gameday\nResults for \"homerun\"\nNo Videos found\n", host.text());
        // After three searches, one Back leads to NewsIndexActivity.
        assertEquals(NewsIndexActivity.class, host.back().screen().getClass());
    }

    @Test
    public void reloadRepeatsASearchThatCouldNotLoad() throws Exception {
        // With only target/no-data, the player-id search cannot load and shows the error line
        // along with the reload button.
        AppHost.useStandIn("target/no-data");
        AppHost host = AppHost.open(new Intent(Intent.ACTION_SEARCH)
                .setClass(RuntimeEnvironment.getApplication(), VideoSearchableActivity.class)
                .putExtra(SearchManager.QUERY, "500202")
                .putExtra(VideoSearchableActivity.EXTRA_PLAYER_NAME, "Alex Moreno")
                .putExtra(VideoSearchableActivity.TYPE, VideoSearchableActivity.TYPE_PLAYER_ID)).run(500);
        assertEquals("Gameday\nUnable to load data\n", host.text());
        // Restores the default data before reload, so the repeat succeeds with the same query and
        // player name from the first intent.
        AppHost.useStandIn();
        host.screen().findViewById(R.id.reloadbutton).performClick();
        assertEquals("Gameday\nAlex Moreno\nMoreno's diving catch in center\nOct 20, 9:40 PM, ET\n00:44\n",
                host.run(500).text());
    }

    /** Sends what the system's search dialog sends for the words typed in it. */
    private static void search(AppHost host, String words) {
        Activity screen = host.screen();
        Bundle appData = new Bundle();
        // The type travels inside APP_DATA, as the dialog delivers it, not as a top-level extra.
        // The player-id test puts TYPE directly on the intent instead.
        appData.putString(VideoSearchableActivity.TYPE, VideoSearchableActivity.TYPE_ALL_VIDEOS);
        screen.startActivity(new Intent(Intent.ACTION_SEARCH).setClass(screen, VideoSearchableActivity.class)
                .putExtra(SearchManager.QUERY, words).putExtra(SearchManager.APP_DATA, appData));
        host.run(500);
    }
}
