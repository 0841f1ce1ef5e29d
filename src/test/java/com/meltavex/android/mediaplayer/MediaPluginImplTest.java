package com.meltavex.android.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brivovex.mobile.android.gameday.AppHost;
import com.brivovex.mobile.android.gameday.mediaplugin.MediaPlugin;
import com.brivovex.mobile.android.gameday.mediaplugin.MediaPluginCallback;
import com.meltavex.nexdef.livestreamer.util.AbstractHttpDownloadRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The engine tells the player when it can't serve the stream, and its downloader when a segment fails.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPluginImplTest {

    @Before
    public void standIn() throws Exception {
        AppHost.useStandIn();
    }

    @Test
    public void aStreamThatCantBeLoadedGivesTheErrorEvent() throws Exception {
        // Capacity one is enough because only the first event is read; a second event arriving
        // while the first is still queued would make add throw IllegalStateException inside the
        // callback.
        final BlockingQueue<HashMap> events = new ArrayBlockingQueue<HashMap>(1);
        MediaPluginImpl plugin = new MediaPluginImpl();
        plugin.setOnSwitchCallback(new MediaPluginCallback() {
            public void onMediaPluginCallback(MediaPlugin mediaplugin, HashMap event) {
                events.add(event);
            }
        });
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Only the URL is encoded here, without the '|'-separated wrap key and session fields that
        // Services.media appends for its video streams.
        params.put("base64videostring", "x:" + Base64.getEncoder().encodeToString(
                "http://stream.sports.example/hls/missing/master.m3u8".getBytes("UTF-8")));
        params.put("supportedbitrates", Arrays.asList("300000"));
        plugin.playVideo(params);

        // poll gives null after 20 seconds without an event; the null check below turns that into
        // a failed equality rather than a NullPointerException.
        HashMap event = events.poll(20, TimeUnit.SECONDS);
        assertEquals("error", event == null ? null : event.get("eventtype"));
        plugin.stopVideo(); // as LiveVideoActivity does when the player closes
    }

    @Test
    public void aSegmentThatBreaksOffIsHandedBackAsAFailure() throws Exception {
        AbstractHttpDownloadRequest segment = new AbstractHttpDownloadRequest(
                new URI("http://stream.sports.example/hls/game/300k_1.ts"), new byte[8192]) {
            public int getPriority() { return 0; }
            public boolean isCancelled() { return false; }
            protected void processBytes(byte[] buffer, int size) throws IOException { throw new IOException("broken off"); }
            protected double getPartialDownloadThreshold() { return 1; }
            protected long getPartialDownloadTimeoutMillis() { return 60000; }
        };
        try {
            segment.doAction();
            // Reached only if doAction returns normally despite processBytes throwing.
            fail("the broken download was taken as done");
        } catch (IOException expected) {
            // the download engine hands it to handleThrowable, which pauses and retries
        }
    }
}
