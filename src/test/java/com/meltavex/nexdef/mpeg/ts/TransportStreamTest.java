/*
 * Runs the TransportStream demuxer over segments written by MakeMedia, with factories that record
 * each stream type they are asked to create. The first test returns an H.264 stream only for type
 * 0x1B and logs each access unit's PTS, NAL count, last NAL type and key-frame flag. The second
 * feeds three segments, the last with its PMT's version raised, and checks that streams are
 * created again only for the new version.
 */
package com.meltavex.nexdef.mpeg.ts;

import static org.junit.Assert.assertEquals;

import com.meltavex.nexdef.h264.H264ElementaryStream;
import com.meltavex.nexdef.h264.H264PESPacket;
import com.meltavex.nexdef.h264.nalu.NaluAccessUnit;
import com.meltavex.nexdef.mpeg.es.ElementaryStream;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The demuxer finds the program through PAT and PMT and hands whole H.264 access units on, on a
 * segment of the stand-in's stream (access-unit delimiters 09 F0, as muxers write them).
 */
public class TransportStreamTest {

    @Test
    public void demuxesH264AccessUnitsOfTheProgram() throws Exception {
        final List<String> units = new ArrayList<String>();
        final List<Integer> created = new ArrayList<Integer>();
        FileInputStream segment = new FileInputStream("stubs/data/stream/hls/game/300k_1.ts");
        try {
            new TransportStream(segment.getChannel(), new ElementaryStream.Factory() {
                public ElementaryStream create(int programNumber, int pid, int streamType) {
                    created.add(streamType);
                    return streamType != 0x1B ? null : new H264ElementaryStream(pid) {
                        @Override
                        protected void consume(H264PESPacket packet) {
                            NaluAccessUnit unit = packet.getNaluAccessUnit();
                            // The slice count here counts every NAL unit: MakeMedia's key frames
                            // carry AUD, SPS, PPS and an IDR slice, giving 4, and other frames
                            // carry AUD and one slice, giving 2.
                            units.add(packet.getPTS() + " " + unit.getSliceCount() + " "
                                    + unit.getSlice(unit.getSliceCount() - 1).getNaluType() + " " + unit.isKeyFrame());
                        }
                    };
                }
            }).run();
        } finally {
            segment.close();
        }

        assertEquals("[27, 15]", created.toString());
        // The packets are reused; the last unit is handed on only when a next one starts.
        assertEquals("90000 4 idr(5) true", units.get(0));
        // Second frame: 90000 + 90000 / 10 = 99000, one frame step at 10 fps on the 90 kHz clock.
        assertEquals("99000 2 non_idr(1) false", units.get(1));
    }

    @Test
    public void registersTheStreamsOncePerPmtVersion() throws Exception {
        ByteArrayOutputStream segments = new ByteArrayOutputStream();
        segments.write(Files.readAllBytes(Paths.get("stubs/data/stream/hls/game/300k_1.ts")));
        byte[] second = Files.readAllBytes(Paths.get("stubs/data/stream/hls/game/300k_2.ts"));
        segments.write(second); // the same PAT and PMT again
        // Packet 2 starts at byte 188; after its 4-byte header and 1-byte pointer field, byte 10
        // is section byte 5, which MakeMedia writes as 0xC1.
        second[188 + 10] = (byte) 0xC3; // the PMT (packet 2) now at version_number 1, current
        segments.write(second);
        final List<Integer> created = new ArrayList<Integer>();
        new TransportStream(Channels.newChannel(new ByteArrayInputStream(segments.toByteArray())),
                new ElementaryStream.Factory() {
                    public ElementaryStream create(int programNumber, int pid, int streamType) {
                        created.add(streamType);
                        return null;
                    }
                }).run();

        // Three PMTs but only two versions, so each stream type is registered twice.
        assertEquals("[27, 15, 27, 15]", created.toString());
    }
}
