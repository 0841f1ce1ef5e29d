/*
 * Drives the app from launch to the scoreboard under Robolectric, picks a game, switches to the
 * videos tab and checks the clip list, leaning on ScoreboardControllerTest to open the scoreboard
 * and to read the intent just started. The first game lists two clips, and tapping one starts
 * VideoPlayerActivity with "hi_url" and "low_url" extras. The second game has none, so the tab
 * shows its empty-state text and a live-game link instead.
 */
package com.brivovex.mobile.android.gameday.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.brivovex.mobile.android.gameday.AppHost;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.activities.MainActivity;
import com.brivovex.mobile.android.gameday.activities.VideoPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Videos tab of the Gameday view: a game's highlight clips, or the "no highlights" text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class HighlightsControllerTest {

    @Before
    public void standIn() throws Exception {
        // Called before each test and ahead of AppHost.launch, so the app loads the data that
        // useStandIn prepares.
        AppHost.useStandIn();
    }

    @Test
    public void listsTheGamesClipsAndPlaysOne() {
        AppHost host = AppHost.launch();
        MainActivity main = ScoreboardControllerTest.openScoreboard(host);
        ListView games = (ListView) main.findViewById(R.id.scoreboardlist);
        ListView clips = (ListView) main.findViewById(R.id.videolist);

        games.performItemClick(games.getChildAt(0), 0, 0);
        main.getTabHost().setCurrentTabByTag("videos");
        // Lets a second of scheduled work run, so the clip list is fetched and filled before it is
        // counted.
        host.run(1000);
        assertEquals(2, clips.getCount());
        assertTrue(host.text().contains("Three-run homer breaks the scoreless tie"));
        assertTrue(host.text().contains("Lane strikes out ten over seven innings"));
        clips.performItemClick(clips.getChildAt(0), 0, 0);
        Intent play = ScoreboardControllerTest.started(main);
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://stream.sports.example/clips/7002_high.ts", play.getStringExtra("hi_url"));
        assertEquals("http://stream.sports.example/clips/7002_low.ts", play.getStringExtra("low_url"));

        // Returns from the player so the next row click and tab switch act on the main screen
        // again.
        host.back();
        games.performItemClick(games.getChildAt(1), 1, 1);
        main.getTabHost().setCurrentTabByTag("videos");
        host.run(1000);
        assertTrue(host.text().contains("No highlights yet for this game."));
        assertTrue("live game", host.text().contains("Watch Live Game"));
    }
}
