/*
 * Builds one video and one audio track on a shared SDP and checks fragments of the text each track
 * writes for its trackID.
 */
package com.meltavex.nexdef.rtsp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringWriter;

/**
 * The session description that the RTSP server hands the player for each track.
 */
@RunWith(RobolectricTestRunner.class)
public class SDPTest {

    @Test
    public void tracksAreDescribedFromTheirParameters() throws Exception {
        SDP sdp = new SDP();
        sdp.incrementTrackCount();
        sdp.incrementTrackCount();
        byte[] sps = { 0x67, 0x42, 0x00, 0x1E, (byte) 0x95 };
        byte[] pps = { 0x68, (byte) 0xCE, 0x38, (byte) 0x80 };
        StringWriter video = new StringWriter();
        // The constructor takes PPS before SPS, yet sprop-parameter-sets lists the SPS first;
        // profile-level-id is SPS bytes 1 to 3 in hex, 42 00 1e.
        new VideoTrack(sdp, pps, sps).describe(video, "trackID=1");
        // AAC LC, 44100 Hz, 2 channels
        StringWriter audio = new StringWriter();
        new AudioTrack(sdp, 44100, new byte[] { 0x12, 0x10 }).describe(audio, "trackID=0");

        // profile-level-id is the SPS's profile, constraints and level
        assertTrue(video.toString(), video.toString().contains(
                " H264/90000\r\n") && video.toString().contains(" profile-level-id=42001e; packetization-mode=1; sprop-parameter-sets=Z0IAHpU=,aM44gA==\r\n"));
        // config is the two AudioSpecificConfig bytes 0x12 0x10 written as hex.
        assertTrue(audio.toString(), audio.toString().contains(" mpeg4-generic/44100/2\r\n") && audio.toString().contains("; config=1210\r\n"));
    }
}
