package com.meltavex.nexdef.mpeg.ts;

import static org.junit.Assert.assertEquals;

import com.meltavex.nexdef.h264.H264ElementaryStream;
import com.meltavex.nexdef.h264.H264PESPacket;
import com.meltavex.nexdef.h264.nalu.NaluAccessUnit;
import com.meltavex.nexdef.mpeg.es.ElementaryStream;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.List;

/**
 * The demuxer finds the program through PAT and PMT and hands whole H.264 access units on.
 */
public class TransportStreamTest {

    private static final int PMT_PID = 0x1000;
    private static final int VIDEO_PID = 0x100;
    private static final int AUDIO_PID = 0x101;

    @Test
    public void demuxesH264AccessUnitsOfTheProgram() {
        final List<String> units = new ArrayList<String>();
        final List<Integer> created = new ArrayList<Integer>();
        ByteArrayOutputStream ts = new ByteArrayOutputStream();
        section(ts, 0, new byte[] { 0x00, 0x00, 0x01, 0x00, 0x01, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID });
        section(ts, PMT_PID, new byte[] { 0x02, 0x00, 0x01, (byte) 0xE1, 0x00, (byte) 0xF0, 0x00,
                0x1B, (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0x00,
                0x0F, (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0x00 });
        // The access unit delimiter 09 F0 (any picture type), as muxers write it
        byte[] keyFrame = { 0, 0, 0, 1, 0x09, (byte) 0xF0, 0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1E, (byte) 0xAB,
                0, 0, 0, 1, 0x68, (byte) 0xCE, 0x38, (byte) 0x80, 0, 0, 0, 1, 0x65, (byte) 0x88, 0x11 };
        byte[] slice = new byte[400];
        System.arraycopy(new byte[] { 0, 0, 0, 1, 0x41, (byte) 0x9A }, 0, slice, 0, 6);
        pes(ts, keyFrame, 90000);
        pes(ts, slice, 93003);
        pes(ts, slice, 96006);

        new TransportStream(Channels.newChannel(new ByteArrayInputStream(ts.toByteArray())),
                new ElementaryStream.Factory() {
                    public ElementaryStream create(int programNumber, int pid, int streamType) {
                        created.add(streamType);
                        return streamType != 0x1B ? null : new H264ElementaryStream(pid) {
                            @Override
                            protected void consume(H264PESPacket packet) {
                                NaluAccessUnit unit = packet.getNaluAccessUnit();
                                units.add(packet.getPTS() + " " + packet.getPayloadLength() + " "
                                        + unit.getSlice(unit.getSliceCount() - 1).getNaluType() + " " + unit.isKeyFrame());
                            }
                        };
                    }
                }).run();

        assertEquals("[27, 15]", created.toString());
        // The packets are reused; the last unit is handed on only when a next one starts.
        assertEquals("[90000 30 idr(5) true, 93003 400 non_idr(1) false]", units.toString());
    }

    /**
     * A PSI section (table id, table id extension, loop) after a zero pointer field; its CRC is left
     * zero, as the demuxer doesn't check it.
     */
    private static void section(ByteArrayOutputStream ts, int pid, byte[] body) {
        byte[] section = new byte[body.length + 9];
        section[0] = body[0];
        int length = body.length + 6;
        section[1] = (byte) (0xB0 | length >> 8);
        section[2] = (byte) length;
        section[3] = body[1];
        section[4] = body[2];
        section[5] = (byte) 0xC1;
        System.arraycopy(body, 3, section, 8, body.length - 3);
        byte[] payload = new byte[section.length + 1];
        System.arraycopy(section, 0, payload, 1, section.length);
        packets(ts, pid, payload, true);
    }

    private static void pes(ByteArrayOutputStream ts, byte[] payload, long pts) {
        byte[] pes = new byte[payload.length + 14];
        byte[] header = { 0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, (byte) 0x80, 5,
                (byte) (0x21 | (pts >> 29) & 0x0E), (byte) (pts >> 22), (byte) (0x01 | pts >> 14),
                (byte) (pts >> 7), (byte) (0x01 | pts << 1) };
        System.arraycopy(header, 0, pes, 0, header.length);
        System.arraycopy(payload, 0, pes, header.length, payload.length);
        packets(ts, VIDEO_PID, pes, false);
    }

    /**
     * Cuts a payload into 188-byte packets; PSI is padded with 0xFF, other payloads with an
     * adaptation field.
     */
    private static void packets(ByteArrayOutputStream ts, int pid, byte[] payload, boolean psi) {
        for (int at = 0; at < payload.length; at += 184) {
            int count = Math.min(184, payload.length - at);
            byte[] packet = new byte[188];
            packet[0] = 0x47;
            packet[1] = (byte) ((at == 0 ? 0x40 : 0) | pid >> 8);
            packet[2] = (byte) pid;
            int start = 4;
            if (count < 184 && !psi) {
                packet[3] = 0x30;
                packet[4] = (byte) (183 - count);
                start = 188 - count;
                for (int i = 5; i < start; i++) {
                    packet[i] = (byte) (i == 5 ? 0 : 0xFF);
                }
            } else {
                packet[3] = 0x10;
                for (int i = 4 + count; i < 188; i++) {
                    packet[i] = (byte) 0xFF;
                }
            }
            System.arraycopy(payload, at, packet, start, count);
            ts.write(packet, 0, 188);
        }
    }
}
