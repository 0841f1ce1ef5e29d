/*
 * Writes every sample file under stubs/data from fixed inputs. main derives two AES keys, then
 * writes the HLS playlists and segments, the clips, the ADTS radio files and the PNGs in turn.
 * Segments are built bottom-up: accessUnit and adts make payloads, pes wraps each in a PES header
 * with a PTS, section builds PAT and PMT with their CRC, and packets cuts both into 188-byte TS
 * packets. The static CC table carries continuity counters across all packets calls, so
 * consecutive HLS segments continue their counters; main zeroes it before each clip.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Makes the binary sample data of the stand-in servers (see README) in stubs/data: the made-up HLS
 * stream (master playlist, two variant playlists, small MPEG-TS segments with H.264 and AAC, the
 * 600000 variant AES-128 encrypted), its keys (secure/keys.properties), the video clips (one
 * segment each, high = 600k and low = 300k), the radio streams (ADTS) and the small PNG images.
 * Nothing is recorded media: every byte is made here, the same on every run. Run from the project
 * root: java stubs/MakeMedia.java
 */
public class MakeMedia {

    static final File DATA = new File("stubs/data");
    static final String STREAM = "http://stream.sports.example";
    /**
     * The PAT goes on PID 0, the PMT on 0x1000, video and audio on 0x100 and 0x101; the PMT also
     * names the video PID as the PCR PID.
     */
    static final int PMT_PID = 0x1000, VIDEO_PID = 0x100, AUDIO_PID = 0x101;
    static final int SEGMENTS = 4, SECONDS = 2, FPS = 10, FIRST_SEQUENCE = 1;
    /**
     * One continuity counter per PID, indexed by the 13-bit PID, hence 0x2000 slots; packets
     * advances it modulo 16.
     */
    static final int[] CC = new int[0x2000];

    public static void main(String[] args) throws Exception {
        // AES-128 needs 16 bytes, so digest keeps the first half of a SHA-256 of fixed text,
        // giving the same keys on every run.
        byte[] contentKey = digest("stand-in content key k1");
        byte[] wrapKey = digest("stand-in wrap key k1");
        write("secure/keys.properties", ("# Made by stubs/MakeMedia.java: the stream keys by key id (hex): the content key of the\n"
                + "# AES-128 segments and the wrap key that the media service hands out and the key server wraps it with.\n"
                + "k1.content=" + hex(contentKey) + "\nk1.wrap=" + hex(wrapKey) + "\n").getBytes(StandardCharsets.UTF_8));

        String master = "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=600000\n600k.m3u8\n"
                + "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=300000\n300k.m3u8\n";
        write("stream/hls/game/master.m3u8", master.getBytes(StandardCharsets.US_ASCII));
        for (int rate : new int[] { 600, 300 }) {
            boolean encrypted = rate == 600;
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:" + SECONDS
                    + "\n#EXT-X-MEDIA-SEQUENCE:" + FIRST_SEQUENCE + "\n");
            if (encrypted) {
                playlist.append("#EXT-X-KEY:METHOD=AES-128,URI=\"" + STREAM + "/key?id=k1\"\n");
            }
            for (int i = 0; i < SEGMENTS; i++) {
                int sequence = FIRST_SEQUENCE + i;
                byte[] ts = segment(i, rate);
                if (encrypted) {
                    Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    byte[] iv = new byte[16];
                    // No IV attribute is written, so HLS uses the media sequence number as a
                    // 128-bit big-endian IV; sequence 3 gives fifteen zero bytes, then 03.
                    for (int b = 15, x = sequence; b >= 0; b--, x >>= 8) {
                        iv[b] = (byte) x;
                    }
                    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"), new IvParameterSpec(iv));
                    ts = aes.doFinal(ts);
                }
                String name = rate + "k_" + sequence + ".ts";
                write("stream/hls/game/" + name, ts);
                playlist.append("#EXTINF:" + SECONDS + ",\n" + name + "\n");
            }
            write("stream/hls/game/" + rate + "k.m3u8", playlist.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.US_ASCII));
        }

        for (int id : new int[] { 7001, 7002, 7101, 7102, 7103, 8001, 8002, 8003, 8004, 8005 }) {
            for (int rate : new int[] { 600, 300 }) {
                // Each clip is segment 0 written with counters zeroed first, so every clip file
                // starts at PTS 90000 and continuity 0 on each PID, whatever was written before.
                Arrays.fill(CC, 0);
                write("stream/clips/" + id + (rate == 600 ? "_high" : "_low") + ".ts", segment(0, rate));
            }
        }

        for (String side : new String[] { "home", "away" }) {
            ByteArrayOutputStream aac = new ByteArrayOutputStream();
            // 44100 / 1024 is 43 in integer arithmetic, so 129 frames of 1024 samples, about 3
            // seconds.
            for (int i = 0; i < 44100 / 1024 * 3; i++) {
                aac.write(adts(side.length() + i));
            }
            write("stream/audio/" + side + ".aac", aac.toByteArray());
        }

        image("img/thumbs/7001.png", 0x2a5caa, 0xf0c020);
        image("img/thumbs/7002.png", 0x2a5caa, 0xe04030);
        image("img/thumbs/7101.png", 0x1b7f3b, 0xffffff);
        image("img/thumbs/7102.png", 0x1b7f3b, 0xf0c020);
        image("img/thumbs/7103.png", 0x1b7f3b, 0xe04030);
        for (int id = 8001; id <= 8005; id++) {
            image("img/thumbs/" + id + ".png", 0x5a2a8a, 0x303030 + (id - 8000) * 0x202020);
        }
        image("img/banner/offseason.png", 0x0c2340, 0xbf0d3e);
        image("news/images/news/20101101001.png", 0x444444, 0xf0c020);
        image("news/images/news/20101031002.png", 0x444444, 0x2a5caa);
        image("news/images/news/20101031101.png", 0x0c2340, 0xffffff);
        image("media/images/news/20101101201.png", 0xbf0d3e, 0xffffff);
    }

    /** One segment: PAT, PMT, then 2 s of video access units interleaved with their audio frames. */
    static byte[] segment(int index, int rate) throws IOException {
        ByteArrayOutputStream ts = new ByteArrayOutputStream();
        // PAT body: program 1 and its PMT PID, with the top three reserved bits set.
        section(ts, 0, 0x00, 1, new byte[] { 0x00, 0x01, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID });
        // PMT body: PCR PID, an empty program_info_length, then stream type 0x1B on the video PID
        // and 0x0F on the audio PID, each with no descriptors.
        section(ts, PMT_PID, 0x02, 1, new byte[] { (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0x00,
                0x1B, (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0x00,
                0x0F, (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0x00 });
        // Segment i starts at (1 + 2i) seconds on the 90 kHz clock: 90000 for segment 0, 270000
        // for segment 1, so timestamps run on across segments.
        long start = 90000L * (1 + index * SECONDS);
        int frames = SECONDS * FPS;
        int audioFrames = SECONDS * 44100 / 1024;
        int audio = 0;
        for (int f = 0; f < frames; f++) {
            long pts = start + f * 90000L / FPS;
            pes(ts, VIDEO_PID, 0xE0, accessUnit(f % FPS == 0, index * frames + f, rate), pts, false);
            // After each video frame come the audio frames that start before that frame ends: an
            // audio frame lasts 1024 * 90000 / 44100, about 2090 ticks, so frames 0 to 4 (the
            // fifth starting at 8359, within 9000) follow video frame 0.
            for (; audio < audioFrames && audio * 1024L * 90000 / 44100 <= (f + 1) * 90000L / FPS; audio++) {
                pes(ts, AUDIO_PID, 0xC0, adts(index * audioFrames + audio), start + audio * 1024L * 90000 / 44100, true);
            }
        }
        return ts.toByteArray();
    }

    /**
     * An access unit with 4-byte start codes only: AUD (09 F0), then for a key frame SPS, PPS and
     * an IDR slice, else one non-IDR slice; the slices' bytes are made up, larger for 600k.
     */
    static byte[] accessUnit(boolean key, int number, int rate) throws IOException {
        ByteArrayOutputStream au = new ByteArrayOutputStream();
        nal(au, new byte[] { 0x09, (byte) 0xF0 });
        if (key) {
            nal(au, new byte[] { 0x67, 0x42, 0x00, 0x1E, (byte) 0x95, (byte) 0xA0, 0x50, 0x7E, 0x40 });
            nal(au, new byte[] { 0x68, (byte) 0xCE, 0x38, (byte) 0x80 });
        }
        // Key slices are 2 * rate bytes and others rate / 2: 1200 and 300 bytes at 600k, 600 and
        // 150 at 300k.
        byte[] slice = new byte[key ? 2 * rate : rate / 2];
        // 0x65 and 0x41 are NAL headers of type 5 (IDR) and type 1 (non-IDR).
        slice[0] = (byte) (key ? 0x65 : 0x41);
        slice[1] = (byte) (key ? 0x88 : 0x9A);
        for (int i = 2; i < slice.length; i++) {
            // The filler stays between 0x10 and 0xEF, so no zero bytes appear and no start code
            // can form inside a slice.
            slice[i] = (byte) (0x10 + (i * 7 + number * 13) % 0xE0);
        }
        nal(au, slice);
        return au.toByteArray();
    }

    static void nal(ByteArrayOutputStream out, byte[] nal) throws IOException {
        out.write(new byte[] { 0, 0, 0, 1 });
        out.write(nal);
    }

    /** One ADTS frame: AAC LC, 44100 Hz, 2 channels, 7-byte header (no CRC), made-up payload. */
    static byte[] adts(int number) {
        // 31 bytes: the 7-byte header plus 24 bytes of payload; the 13-bit frame length field
        // counts the header too.
        byte[] frame = new byte[7 + 24];
        int length = frame.length;
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1;
        // Byte 2: profile 1 (object type minus one, so AAC LC), sampling index 4 (44100 Hz), and
        // the high bit of channel configuration 2, which is zero.
        frame[2] = (byte) (1 << 6 | 4 << 2 | 2 >> 2);
        // Byte 3 takes the low two channel bits, then the frame length's top two bits; bytes 4 and
        // 5 take its middle eight and low three bits.
        frame[3] = (byte) ((2 & 3) << 6 | length >> 11);
        frame[4] = (byte) (length >> 3);
        // 0x1F here and 0xFC below set buffer fullness to all ones (0x7FF, variable rate) and
        // leave the raw-data-block count at zero, meaning one block.
        frame[5] = (byte) ((length & 7) << 5 | 0x1F);
        frame[6] = (byte) 0xFC;
        frame[7] = 0x21;
        for (int i = 8; i < length; i++) {
            frame[i] = (byte) ((i + number) * 31);
        }
        return frame;
    }

    /** A PES with a PTS; video is unbounded (length 0), audio has its length. */
    static void pes(ByteArrayOutputStream ts, int pid, int streamId, byte[] payload, long pts, boolean bounded) {
        byte[] pes = new byte[payload.length + 14];
        // The PES length counts the bytes after the length field: 3 header bytes, 5 PTS bytes and
        // the payload; 0 means unbounded, which only video may use.
        int length = bounded ? payload.length + 8 : 0;
        // Flags 0x80 then 0x80 (PTS only), header data length 5, then the 33-bit PTS in groups of
        // 3, 15 and 15 bits, each followed by a marker bit; 0x21 adds the '0010' prefix.
        byte[] header = { 0, 0, 1, (byte) streamId, (byte) (length >> 8), (byte) length, (byte) 0x80, (byte) 0x80, 5,
                (byte) (0x21 | (pts >> 29) & 0x0E), (byte) (pts >> 22), (byte) (0x01 | pts >> 14),
                (byte) (pts >> 7), (byte) (0x01 | pts << 1) };
        System.arraycopy(header, 0, pes, 0, header.length);
        System.arraycopy(payload, 0, pes, header.length, payload.length);
        packets(ts, pid, pes, false);
    }

    /** A PSI section after a zero pointer field, with its CRC-32 (MPEG). */
    static void section(ByteArrayOutputStream ts, int pid, int tableId, int extension, byte[] body) {
        int length = 5 + body.length + 4;
        byte[] section = new byte[3 + length];
        section[0] = (byte) tableId;
        section[1] = (byte) (0xB0 | length >> 8);
        section[2] = (byte) length;
        section[3] = (byte) (extension >> 8);
        section[4] = (byte) extension;
        section[5] = (byte) 0xC1;
        System.arraycopy(body, 0, section, 8, body.length);
        int crc = crc32mpeg(section, section.length - 4);
        for (int i = 0; i < 4; i++) {
            section[section.length - 4 + i] = (byte) (crc >> (24 - 8 * i));
        }
        byte[] payload = new byte[section.length + 1];
        System.arraycopy(section, 0, payload, 1, section.length);
        packets(ts, pid, payload, true);
    }

    /** 188-byte packets; PSI is padded with 0xFF, a PES's last packet with adaptation-field stuffing. */
    static void packets(ByteArrayOutputStream ts, int pid, byte[] payload, boolean psi) {
        for (int at = 0; at < payload.length; at += 184) {
            int count = Math.min(184, payload.length - at);
            byte[] packet = new byte[188];
            packet[0] = 0x47;
            packet[1] = (byte) ((at == 0 ? 0x40 : 0) | pid >> 8);
            packet[2] = (byte) pid;
            int start = 4;
            // A short PES tail is pushed to the packet's end by an adaptation field: length 183 -
            // count, a zero flags byte, then 0xFF stuffing; with count 183 the length is 0 and no
            // flags byte is written.
            if (count < 184 && !psi) {
                packet[3] = (byte) (0x30 | CC[pid]);
                packet[4] = (byte) (183 - count);
                start = 188 - count;
                for (int i = 5; i < start; i++) {
                    packet[i] = (byte) (i == 5 ? 0 : 0xFF);
                }
            } else {
                packet[3] = (byte) (0x10 | CC[pid]);
                for (int i = 4 + count; i < 188; i++) {
                    packet[i] = (byte) 0xFF;
                }
            }
            // The counter advances for every packet, since each one carries payload, and wraps at
            // 16.
            CC[pid] = (CC[pid] + 1) & 0x0F;
            System.arraycopy(payload, at, packet, start, count);
            ts.write(packet, 0, 188);
        }
    }

    /**
     * CRC-32/MPEG-2: polynomial 0x04C11DB7, initial value all ones, most significant bit first, no
     * final inversion or reflection.
     */
    static int crc32mpeg(byte[] data, int length) {
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 24;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x80000000) != 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }

    /** A 64x36 PNG: a field colour with a stripe. */
    static void image(String path, int field, int stripe) throws IOException {
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(field));
        g.fillRect(0, 0, 64, 36);
        g.setColor(new Color(stripe));
        g.fillRect(0, 24, 64, 6);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        write(path, png.toByteArray());
    }

    static byte[] digest(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        byte[] key = new byte[16];
        System.arraycopy(d, 0, key, 0, 16);
        return key;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static void write(String path, byte[] bytes) throws IOException {
        File f = new File(DATA, path);
        // Creates any missing folders below stubs/data, a path relative to the working directory.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
    }
}
