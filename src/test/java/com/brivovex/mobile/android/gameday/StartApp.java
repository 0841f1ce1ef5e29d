package com.brivovex.mobile.android.gameday;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): launches the app as a phone does, lets it run past the splash,
 * prints the texts on the screen and writes a screenshot to target/screen.png. Run by ./start,
 * which starts the stand-in servers first; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.useStandIn();
        AppHost host = AppHost.launch().run(Long.getLong("start.millis", 10000));
        System.out.println("== " + host.screen().getClass().getSimpleName() + " ==");
        System.out.print(host.text());
        File screenshot = new File("target/screen.png");
        host.screenshot(screenshot);
        System.out.println("== screenshot: " + screenshot.getPath() + " ==");
    }
}
