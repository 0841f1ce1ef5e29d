/*
 * Opens TeamListActivity twice through its action intent, once with the source extra set to news
 * and once with no source extra. A favourite team id is saved first, and the news run checks that
 * this team heads the list ahead of the others. It then checks that tapping that team and
 * accepting through NewsVideoSteps shows its news. The second run taps row 24 and compares the
 * whole video results text for that team.
 */
package com.brivovex.mobile.android.gameday.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.brivovex.mobile.android.gameday.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 14: the team list under its action, favourite team first, for the news or for video search.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamListActivityTest {

    @Before
    public void standIn() throws Exception {
        AppHost.useStandIn();
    }

    @Test
    public void favouriteFirstThenATeamOpensItsNewsOrItsVideos() {
        // Saved with commit() before the activity opens, so the value is in place when the list is
        // built. The first row asserted below is the favourite, ahead of the alphabetical rest.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("favTeamId", "147").commit();
        AppHost news = AppHost.open(new Intent(TeamListActivity.ACTIVITY_TEAMLIST)
                .putExtra(TeamListActivity.ACTIVITY_SOURCE, "news")).run(100);
        assertTrue(news.text(),
                news.text().startsWith("Gameday\nNew York Yankees\nArizona Diamondbacks\nAtlanta Braves\n"));
        NewsVideoSteps.tap(news, (ListView) news.screen().findViewById(android.R.id.list), 0, 500);
        NewsVideoSteps.accept(news);
        assertTrue(news.text(),
                news.text().startsWith("Yankees News\nNew York Yankees\nYankees begin their offseason review\n"));

        // With no ACTIVITY_SOURCE extra, a tapped team leads to video results instead of news. Row
        // 24 is the team whose clips are asserted below.
        AppHost videos = AppHost.open(new Intent(TeamListActivity.ACTIVITY_TEAMLIST)).run(100);
        NewsVideoSteps.tap(videos, (ListView) videos.screen().findViewById(android.R.id.list), 24, 500);
        assertEquals("Gameday\nGiants\nBrowse by Player\nFinal out: Giants win the World Series\nNov 01, 11:48 PM, ET\n"
                + "01:12\nThree-run homer in the seventh\nNov 01, 11:12 PM, ET\n00:58\n", videos.text());
    }
}
