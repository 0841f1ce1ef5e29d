/*
 * Launches the app and checks the splash, then the news with a known headline after about four
 * more seconds.
 */
package com.brivovex.mobile.android.gameday.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivovex.mobile.android.gameday.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launcher, splash, then (past the season's end) the news.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void standIn() throws Exception {
        AppHost.useStandIn();
    }

    @Test
    public void launcherShowsTheSplashThenTheNewsInTheOffseason() {
        // At 500 ms the splash is still on screen.
        AppHost host = AppHost.launch().run(500);
        assertEquals(SplashScreenActivity.class, host.screen().getClass());
        host.run(4000);
        assertEquals(NewsIndexActivity.class, host.screen().getClass());
        assertTrue(host.text(), host.text().contains("Giants one win from the title"));
    }
}
