/*
 * Describes one AAC audio stream as an SDP media section and inherits RTP/RTCP sending from Track.
 * describe uses the payload type that was assigned when the constructor registered the track with
 * the SDP, and it writes the whole config as hex into the fmtp line.
 */
package com.meltavex.nexdef.rtsp;

import com.meltavex.nexdef.util.Hex;

import java.io.IOException;
import java.io.Writer;

public class AudioTrack extends Track {
	public static final int AAC_SAMPLE_RATE_TABLE [] = {
        
        /* 0: */ 96000,
        /* 1: */ 88200,
        /* 2: */ 64000,
        /* 3: */ 48000,
        /* 4: */ 44100,
        /* 5: */ 32000,
        /* 6: */ 24000,
        /* 7: */ 22050,
        /* 8: */ 16000,
        /* 9: */ 12000,
        /* 10: */ 11025,
        /* 11: */ 8000,
        /* 12: */ 7350,
        
    };

	private int samplingFreq = -1;
	private byte[] config = null;
	
	public AudioTrack(SDP sdp, int samplingFreq, byte[] config) {
		super(sdp);
		
		this.samplingFreq = samplingFreq;
		this.config = config;
	}
	
	@Override
	public void describe(Writer writer, String control) throws IOException {
		int payloadType = getType();
		
		writer.write("m=audio 0 RTP/AVP " + payloadType + "\r\n");
		writer.write("a=recvonly\r\n");
		writer.write("a=control:"+ control + "\r\n");
		// The channel count comes from the AAC AudioSpecificConfig, whose channelConfiguration
		// field sits in bits 3-6 of the second byte, so config needs at least two bytes. For
		// example, with config {0x12, 0x10}, (0x10 >> 3) & 0x0F = 2.
		writer.write("a=rtpmap:" + payloadType + " mpeg4-generic/" + samplingFreq + "/" + ((config[1] >> 3) & 0x0F) + "\r\n");
		writer.write("a=fmtp:" + payloadType + " profile-level-id=15; mode=AAC-hbr; sizelength=13; indexlength=3; indexdeltalength=3; config=" + new String(Hex.encode(config, 0, config.length)) + "\r\n");
	}
}
