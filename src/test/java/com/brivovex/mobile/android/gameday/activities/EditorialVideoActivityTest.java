/*
 * Opens the featured videos from the news menu and walks through the screen: the first list, clips
 * whose path depends on the active network type, the error dialog on a failed playback, and the
 * team spinner with an empty team and a filled one. It then browses a team's players and plays one
 * player's clip. Each clip check reads the path the shadow VideoView was given.
 */
package com.brivovex.mobile.android.gameday.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.VideoView;

import com.brivovex.mobile.android.gameday.AppHost;
import com.brivovex.mobile.android.gameday.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Job 8, featured videos: a clip plays by the network's URL, a team's videos, its players and a
 * player's videos.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorialVideoActivityTest {

    @Before
    public void standIn() throws Exception {
        // Every test starts from AppHost's shared setup.
        AppHost.useStandIn();
    }

    @Test
    public void clipsPlayByNetworkThenTeamPlayersAndPlayerVideos() throws Exception {
        AppHost host = NewsVideoSteps.pick(NewsVideoSteps.start(), R.id.editorialvideo_menu_item04, 500);
        // Checked with endsWith, so only the section title and the three rows with their date and
        // duration lines are fixed.
        assertTrue(host.text(), host.text().endsWith(" Featured Videos\nGiants celebrate the title on the field\n"
                + "Nov 01, 11:55 PM, ET\n02:10\nGame 5 preview: everything on the line in Arlington\n"
                + "Nov 01, 6:30 PM, ET\n03:02\nBellamy's shutout puts the Giants a win away\nOct 31, 11:40 PM, ET\n"
                + "01:21\n"));
        ListView videos = host.screen().findViewById(R.id.videolist);
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile data as the active network picks the "_low" clip.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, true));
        NewsVideoSteps.tap(host, videos, 0, 200);
        assertEquals("http://stream.sports.example/clips/7101_low.ts", clip(host));
        // Back closes the player; the list view fetched earlier stays in use.
        host.back();
        // Wi-Fi as the active network picks the "_high" clip.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        NewsVideoSteps.tap(host, videos, 1, 200);
        assertEquals("http://stream.sports.example/clips/7102_high.ts", clip(host));
        VideoView player = host.screen().findViewById(R.id.videoplayerview);
        // An error of what 1 (MEDIA_ERROR_UNKNOWN) shows the "Could not play video" dialog.
        shadowOf(player).getOnErrorListener().onError(null, 1, 0);
        assertEquals("Error\nCould not play video.\nOK\n", host.run(50).text());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(EditorialVideoActivity.class, host.run(100).screen().getClass());

        Spinner teams = host.screen().findViewById(R.id.spinner);
        // A team with no clips shows only the browse row and "No Videos found".
        NewsVideoSteps.pick(host, teams, "laa", 500);
        assertEquals("Los Angeles Angels\nBrowse by Player\nNo Videos found\n", host.text());
        NewsVideoSteps.pick(host, teams, "nyy", 500);
        assertEquals("New York Yankees\nBrowse by Player\nRivera's walk-off single ends Game 6\nOct 22, 11:05 PM, ET\n"
                + "01:05\nMoreno's diving catch in center\nOct 20, 9:40 PM, ET\n00:44\n", host.text());
        // Row 0 of the team list is "Browse by Player", which opens the players screen.
        NewsVideoSteps.tap(host, videos, 0, 500);
        assertEquals("Gameday\nPlayers\nSam Rivera\nAlex Moreno\nChris Dalton\nJordan Pike\n", host.text());
        // Row 1 is the second player in the list.
        NewsVideoSteps.tap(host, (ListView) host.screen().findViewById(R.id.playerlistview), 1, 500);
        assertEquals("Gameday\nAlex Moreno\nMoreno's diving catch in center\nOct 20, 9:40 PM, ET\n00:44\n",
                host.text());
        // Position 1 is the player's only clip, so row 0 is not a clip.
        NewsVideoSteps.tap(host, (ListView) host.screen().findViewById(R.id.videolist), 1, 200);
        assertEquals("http://stream.sports.example/clips/8004_high.ts", clip(host));
    }

    private static String clip(AppHost host) {
        // Returns the path the shadow VideoView was given.
        return shadowOf((VideoView) host.screen().findViewById(R.id.videoplayerview)).getVideoPath();
    }
}
