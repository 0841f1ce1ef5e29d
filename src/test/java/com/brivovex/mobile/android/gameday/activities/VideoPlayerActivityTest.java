/*
 * Opens VideoPlayerActivity directly with an intent carrying one clip URL, under either the hi_url
 * or the low_url key. Before each open, the active network is set through the ConnectivityManager
 * shadow. The test checks that the video view gets exactly the given URL, the high one on mobile
 * and the low one on Wi-Fi. It then fires the view's completion listener and checks the activity
 * finishes.
 */
package com.brivovex.mobile.android.gameday.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.VideoView;

import com.brivovex.mobile.android.gameday.AppHost;
import com.brivovex.mobile.android.gameday.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;

/**
 * A clip with only one of its two URLs plays that one on any network, and the player closes when
 * the clip ends.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Before
    public void standIn() throws Exception {
        AppHost.useStandIn();
    }

    @Test
    public void aLoneUrlPlaysOnAnyNetworkAndTheEndClosesThePlayer() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A mobile network with only hi_url present, and the player still uses that URL.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, true));
        assertEquals(CLIPS + "7001_high.ts", clip(play("hi_url", "7001_high.ts")).getVideoPath());
        // Wi-Fi with only low_url present, the reverse pairing of the case above.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        Activity player = play("low_url", "7001_low.ts");
        assertEquals(CLIPS + "7001_low.ts", clip(player).getVideoPath());
        // Calls the registered completion listener directly, with null as the player, in place of
        // the clip ending.
        clip(player).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    /**
     * Base of every clip URL. play and the assertions build full paths from it, for example CLIPS
     * + "7001_high.ts".
     */
    private static final String CLIPS = "http://stream.sports.example/clips/";

    /**
     * The key names which extra carries the URL, and only that one extra is set.
     */
    private static Activity play(String key, String file) {
        return AppHost.open(new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra(key, CLIPS + file)).screen();
    }

    /**
     * Reads the shadow of the player's video view, where the path it was given can be checked.
     */
    private static ShadowVideoView clip(Activity player) {
        return shadowOf((VideoView) player.findViewById(R.id.videoplayerview));
    }
}
