/*
 * Streams a live transport stream over RTP. A ReadableByteChannel pulls buffers from the adaptive
 * stream and feeds a TransportStream demuxer, whose factory attaches a sender to each H.264
 * (stream type 0x1B) and ADTS AAC (0x0F) elementary stream. Each sender builds its SDP track from
 * the stream's own data, sends nothing until the SDP reports tracks ready, then blocks for a play
 * request before sending RTP packets and once-a-second RTCP sender reports. The senders share
 * seekToKeyFrame, which holds audio back until video reaches a key frame, and the ntpEpoch and
 * ptsEpoch pair that anchors both report clocks; shutdown sets a flag that senders and report
 * timers check.
 */
package com.meltavex.nexdef.rtp;

import com.meltavex.nexdef.h264.H264ElementaryStream;
import com.meltavex.nexdef.h264.H264PESPacket;
import com.meltavex.nexdef.h264.nalu.NaluAccessUnit;
import com.meltavex.nexdef.h264.nalu.NaluSlice;
import com.meltavex.nexdef.h264.nalu.NaluType;
import com.meltavex.nexdef.livestreamer.adaptive.AdaptiveStream;
import com.meltavex.nexdef.livestreamer.playlist.MediaFuture;
import com.meltavex.nexdef.livestreamer.util.Utilities;
import com.meltavex.nexdef.logging.Log;
import com.meltavex.nexdef.logging.LogFactory;
import com.meltavex.nexdef.mpeg.es.ElementaryStream;
import com.meltavex.nexdef.mpeg.pes.PESPacket;
import com.meltavex.nexdef.mpeg.pes.PacketizedElementaryStream;
import com.meltavex.nexdef.mpeg.ts.TransportStream;
import com.meltavex.nexdef.rtcp.RTCPSenderReport;
import com.meltavex.nexdef.rtsp.AudioTrack;
import com.meltavex.nexdef.rtsp.SDP;
import com.meltavex.nexdef.rtsp.Track;
import com.meltavex.nexdef.rtsp.VideoTrack;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.TimerTask;

public class RTPTransmitter
    extends Thread
{
    private static final Log LOG = LogFactory.getLog(RTPTransmitter.class);

    private SDP sdp = null;
    /**
     * Future whose buffer is being read; the channel drops the rest of that buffer once the future
     * is cancelled.
     */
    private MediaFuture lastFuture = null;
    private AdaptiveStream stream = null;
    /**
     * True until the video sender meets its first key frame after the tracks are ready; the audio
     * sender sends nothing while it is set.
     */
    private boolean seekToKeyFrame = true;
    /**
     * Volatile because shutdown() runs on another thread while the demuxer thread and the report
     * timer tasks read it.
     */
    private volatile boolean isShutdown = false;
    /**
     * Both stay -1 until the video sender's init records the wall-clock time and the PTS of the
     * first packet it sends; both timestamp adaptors measure from this pair.
     */
    private long ntpEpoch = -1;
    private long ptsEpoch = -1;

    public RTPTransmitter(AdaptiveStream stream, SDP sdp)
        throws IOException
    {
        this.stream = stream;
        this.sdp = sdp;
    }

    /**
     * Runs the whole stream on this thread; any failure ends the thread after printing its stack
     * trace.
     */
    public void run()
    {
        try
        {
            play();
        }
        catch (Exception ex)
        {
            ex.printStackTrace(System.err);
        }
    }


    public void play()
        throws Exception
    {
        // The TransportStream reads from the channel below and hands each elementary stream it
        // finds to the factory; transportStream.run() at the end drives all of it, so play returns
        // only when that run ends.
        final TransportStream transportStream = new TransportStream(
                new ReadableByteChannel()
                {
                    // Buffer being drained; null means the next read must fetch new media.
                    ByteBuffer current = null;

                    public void close()
                    {

                    }

                    // Always open, so the demuxer keeps reading; the channel reports end of stream
                    // only by returning -1 when a media request fails.
                    public boolean isOpen()
                    {
                        return true;
                    }

                    public int read(ByteBuffer buffer)
                    {
                        // A cancelled future abandons whatever part of its buffer is still unread.
                        if(lastFuture != null && lastFuture.isCancelled())
                        {
                            current = null;
                        }

                        if(current != null && !(current.hasRemaining()))
                        {
                            current = null;
                        }

                        // Loops until a buffer arrives, so read returns 0 only when the caller's
                        // buffer has no room.
                        while(current == null)
                        {
                            try
                            {
                                LOG.error("Requesting new slice");
                                MediaFuture future = stream.getNextMedia(Long.MAX_VALUE);

                                // Null and cancelled results are simply requested again.
                                if(future == null || future.isCancelled())
                                {
                                    continue;
                                }

                                if(future != null)
                                {
                                    LOG.error("Delivering slice " + future.getSequenceIndex());
                                    // duplicate() gives the channel its own position and limit
                                    // over the same bytes, so draining it leaves the future's
                                    // buffer positions untouched.
                                    current = future.getByteBuffer().duplicate();
                                    lastFuture = future;
                                }
                            }
                            catch (Throwable ex)
                            {
                                // Any failure ends the channel, since -1 means end of stream for a
                                // ReadableByteChannel.
                                LOG.error("Request for next media future failed", ex);
                                return -1;
                            }

                            if (current == null)
                            {
                                LOG.warn("No MediaFuture returning... Continueing to wait");
                            }
                        }

                        // Copies as much as both sides allow; e.g. 1,000 bytes left against a
                        // 188-byte buffer copies 188 and leaves 812 for the next read.
                        // current.array() requires an array-backed buffer.
                        int count = Math.min(current.remaining(), buffer.remaining());
                        buffer.put(current.array(), current.arrayOffset() + current.position(), count);
                        current.position(current.position() + count);

                        return count;
                    }
                },
                new ElementaryStream.Factory()
                {
                    public ElementaryStream create(int programId, int pid, int streamType)
                    {
                        PacketizedElementaryStream elementaryStream = null;

                        // 0x1B is the MPEG transport stream type for H.264 video.
                        if (streamType == 0x1B)
                        {
                            System.err.println("Creating Video Stream: " + pid + " " + programId);
                            // The stream is counted as soon as it is found; its track is built
                            // later, from the stream's parameter sets.
                            sdp.incrementTrackCount();

                            elementaryStream = new H264ElementaryStream(pid)
                            {
                                private Track track = null;
                                private RTPPacket rtpPacket = null;
                                private RTCPSenderReport rtcpSenderReport = null;
                                // First PPS and SPS seen, copied out of the slice buffers; the
                                // video track is built once both exist.
                                private byte[] pps = null;
                                private byte[] sps = null;
                                // Packets and payload bytes sent so far, read by the timer that
                                // sends the sender reports.
                                private long videoPacketCount = 0;
                                private long videoByteCount = 0;
                                private RTCPSenderReport.RTPTimestampAdaptor rtpAdaptor = null;

                                private void init(PESPacket packet)
                                {
                                    // Does its work once, on the first packet sent after the play
                                    // request; later calls find rtpPacket set and do nothing.
                                    if (rtpPacket == null)
                                    {
                                        final byte[] ssrc = new byte[]{(byte) 0x11, (byte) 0x11, (byte) 0x11, (byte) 0xFF};
                                        rtpPacket = new RTPPacket();
                                        rtpPacket.setSSRC(ssrc);
                                        rtpPacket.setPayloadType(track.getType());

                                        rtcpSenderReport = new RTCPSenderReport();
                                        rtcpSenderReport.setSSRC(ssrc);

                                        // Anchors the epochs at the first sent packet, so the
                                        // adaptor maps wall-clock ms to 90 kHz ticks; e.g. with
                                        // ptsEpoch 900,000, a time 2,000 ms later maps to 900,000
                                        // + 2,000 x 90 = 1,080,000.
                                        ntpEpoch = System.currentTimeMillis();
                                        ptsEpoch = packet.getPTS();

                                        rtpAdaptor = new RTCPSenderReport.RTPTimestampAdaptor()
                                        {
                                            public long adapt(long ntp)
                                            {
                                                return ptsEpoch + (ntp - ntpEpoch) * 90;
                                            }
                                        };
                                        rtcpSenderReport.setRTPTimestampAdaptor(rtpAdaptor);

                                        // Fires at once and then every 1,000 ms on the shared
                                        // timer, sending a report with the current counters; once
                                        // shutdown is set, the next run cancels the task instead.
                                        Utilities.getTimer().schedule(new TimerTask()
                                        {
                                            public void run()
                                            {
                                                if (isShutdown)
                                                {
                                                    cancel();
                                                }
                                                else
                                                {
                                                    rtcpSenderReport.setNTP(System.currentTimeMillis());
                                                    rtcpSenderReport.setPacketsSent(videoPacketCount);
                                                    rtcpSenderReport.setBytesSent(videoByteCount);
                                                    track.send(rtcpSenderReport);
                                                }
                                            }
                                        }, 0, 1000);
                                    }
                                }

                                protected void consume(H264PESPacket packet)
                                {
                                    // Throws before the try block, so once shutdown is set a
                                    // packet is neither sent nor passed to super.consume.
                                    if (isShutdown)
                                    {
                                        throw new RuntimeException("Shutdown requested");
                                    }

                                    NaluAccessUnit nalu = packet.getNaluAccessUnit();

                                    try
                                    {
                                        if (track == null)
                                        {
                                            // Until the track exists, only parameter sets are
                                            // collected and nothing is sent.
                                            for (int index = 0; index < nalu.getSliceCount(); index++)
                                            {
                                                NaluSlice slice = nalu.getSlice(index);

                                                if (pps == null && slice.getNaluType().equals(NaluType.NALU_TYPE_PICTURE_PARAMETER_SET))
                                                {
                                                    pps = new byte[slice.getSize()];
                                                    System.arraycopy(slice.getBuffer(), slice.getOffset(), pps, 0, pps.length);
                                                }

                                                if (sps == null && slice.getNaluType().equals(NaluType.NALU_TYPE_SEQUENCE_PARAMETER_SET))
                                                {
                                                    sps = new byte[slice.getSize()];
                                                    System.arraycopy(slice.getBuffer(), slice.getOffset(), sps, 0, sps.length);
                                                }

                                                if(pps != null && sps != null)
                                                {
                                                    System.err.println("Adding video track");
                                                    track = new VideoTrack(sdp, pps, sps);
                                                    // Returns once both are found, so the rest of this
                                                    // access unit is not sent; the finally block still
                                                    // passes the packet on.
                                                    return;
                                                }
                                            }
                                        }

                                        // Until the SDP reports the tracks ready, packets are only
                                        // passed on by the finally block.
                                        if (sdp.areTracksReady())
                                        {
                                            if(seekToKeyFrame == true)
                                            {
                                                // Access units before the first key frame are
                                                // dropped so playback starts on one; clearing the
                                                // flag also lets the audio sender begin.
                                                if(nalu.isKeyFrame() == false)
                                                {
                                                    return;
                                                }

                                                seekToKeyFrame = false;
                                            }

                                            while (!isShutdown)
                                            {
                                                try
                                                {
                                                    // Blocks until the play request; an interrupt
                                                    // repeats the wait, and the loop also ends once
                                                    // shutdown is set.
                                                    sdp.waitForPlayRequest();
                                                    break;
                                                }
                                                catch (InterruptedException iex)
                                                {

                                                }
                                            }

                                            // Called after the play request, so the epochs match
                                            // the start of playback.
                                            init(packet);

                                            // How far this packet's PTS runs ahead of the PTS that
                                            // the wall clock maps to, in 90 kHz ticks; it is taken
                                            // before sending so the throttle below can use it.
                                            long diff = packet.getPTS() - rtpAdaptor.adapt(System.currentTimeMillis());

                                            // Every slice of the access unit carries the unit's
                                            // PTS as its RTP timestamp, and only the last slice
                                            // carries the marker.
                                            long timestamp = packet.getPTS();
                                            rtpPacket.setTimestamp(timestamp);

                                            for (int index = 0; index < nalu.getSliceCount(); index++)
                                            {
                                                NaluSlice slice = nalu.getSlice(index);
                                                rtpPacket.setMarker(index == nalu.getSliceCount() - 1);
                                                // Each slice becomes one RTP packet, and the same
                                                // packet object is refilled and resent for each one.
                                                rtpPacket.setPayloadSize(slice.getSize());
                                                System.arraycopy(
                                                        slice.getBuffer(),
                                                        slice.getOffset(),
                                                        rtpPacket.getBuffer(),
                                                        rtpPacket.getPayloadOffset(),
                                                        slice.getSize());

                                                track.send(rtpPacket);
                                                videoPacketCount++;
                                                // Counts payload bytes only, excluding the 12-byte
                                                // header, for the report's byte count.
                                                videoByteCount += rtpPacket.getLength() - rtpPacket.getPayloadOffset();
                                            }

                                            // Throttle when running too far ahead of the wall clock
                                            if (diff > 70000)
                                            {
                                                // Any diff above 70,000 ticks (about 778 ms) is
                                                // slept off in ms; e.g. a diff of 160,000 gives
                                                // (160,000 - 70,000) / 90 = 1,000 ms.
                                                long sleepMillis = (diff - 70000) / 90;

                                                while(sleepMillis > 0)
                                                {
                                                    long beginSleep = System.currentTimeMillis();

                                                    try
                                                    {
                                                        Thread.sleep(sleepMillis);
                                                    }
                                                    catch (InterruptedException ex)
                                                    {

                                                    }

                                                    // Subtracts the time actually slept, so an
                                                    // interrupted sleep resumes for only what remains.
                                                    sleepMillis -= System.currentTimeMillis() - beginSleep;
                                                }
                                            }
                                        }
                                    }
                                    finally
                                    {
                                        // Always passes the packet on, including after the early
                                        // returns above.
                                        super.consume(packet);
                                    }
                                }
                            };
                        }
                        else if (streamType == 0x0F)
                        {
                            // 0x0F is the MPEG transport stream type for ADTS AAC audio; the
                            // stream is counted the same way as video.
                            sdp.incrementTrackCount();

                            elementaryStream = new PacketizedElementaryStream(pid)
                            {
                                private Track track = null;
                                private RTPPacket rtpPacket = null;
                                private RTCPSenderReport rtcpSenderReport = null;
                                // Taken from the first usable ADTS header and kept from then on;
                                // -1 until then.
                                private int sampleFrequency = -1;
                                private long audioPacketCount = 0;
                                private long audioByteCount = 0;

                                private void init(PESPacket packet)
                                {
                                    if(rtpPacket == null)
                                    {
                                        final byte[] ssrc = new byte[]{(byte) 0x11, (byte) 0x11, (byte) 0x11, (byte) 0xFF};
                                        rtpPacket = new RTPPacket();
                                        rtpPacket.setSSRC(ssrc);
                                        // Each packet carries only whole AAC frames, so the marker
                                        // is set once here and never cleared.
                                        rtpPacket.setMarker(true);
                                        rtpPacket.setPayloadType(track.getType());

                                        rtcpSenderReport = new RTCPSenderReport();
                                        rtcpSenderReport.setSSRC(ssrc);
                                        // Same 90 kHz mapping as video, from the epochs the video
                                        // sender set, then rescaled to the sample rate; e.g.
                                        // 900,000 ticks at 44,100 Hz give 900,000 x 44,100 /
                                        // 90,000 = 441,000.
                                        rtcpSenderReport.setRTPTimestampAdaptor(new RTCPSenderReport.RTPTimestampAdaptor()
                                        {
                                            public long adapt(long ntp)
                                            {
                                                return ((ptsEpoch + (ntp - ntpEpoch) * 90) * sampleFrequency / 90000);
                                            }
                                        });

                                        Utilities.getTimer().schedule(new TimerTask()
                                        {
                                            public void run()
                                            {
                                                if (isShutdown)
                                                {
                                                    cancel();
                                                }
                                                else
                                                {
                                                    rtcpSenderReport.setNTP(System.currentTimeMillis());
                                                    rtcpSenderReport.setPacketsSent(audioPacketCount);
                                                    rtcpSenderReport.setBytesSent(audioByteCount);
                                                    track.send(rtcpSenderReport);
                                                }
                                            }
                                        }, 0, 1000);
                                    }
                                }

                                protected void consume(PESPacket packet)
                                {
                                    if (isShutdown)
                                    {
                                        throw new RuntimeException("Shutdown requested");
                                    }

                                    // The payload is copied into a new array and read as ADTS
                                    // frames placed back to back.
                                    byte[] aacData = new byte[packet.getPayloadLength()];

                                    packet.transferPayload(aacData, 0);

                                    // Skip payloads too short to hold an ADTS header
                                    if (aacData.length < 7)
                                    {
                                        // super.consume still runs before the early return.
                                        super.consume(packet);
                                        return;
                                    }

                                    if (track == null)
                                    {
                                        // The sampling frequency index is bits 2-5 of header byte
                                        // 2; e.g. byte 0x50 gives (0x50 & 0x3C) >> 2 = 4.
                                        int sampleRateIndex = ((aacData[2]) & 0x3C) >> 2;

                                        // An index past the rate table skips this packet, and the
                                        // track is attempted again on the next one.
                                        if (sampleRateIndex >= AudioTrack.AAC_SAMPLE_RATE_TABLE.length)
                                        {
                                            super.consume(packet);
                                            return;
                                        }
                                        // The object type is the top two bits of byte 2 plus one;
                                        // the channel configuration spans the low bit of byte 2
                                        // and the top two bits of byte 3.
                                        int audioObjectType = (((aacData[2]) & 0xC0) >> 6) + 1;
                                        int channelConfig = (((aacData[2]) & 0x01) << 2) | (((aacData[3]) & 0xC0) >> 6);

                                        byte[] config = new byte[2];

                                        // Packs object type (5 bits), frequency index (4) and
                                        // channel configuration (4) into two bytes; object type 2,
                                        // index 4 and 2 channels give 0x12 0x10.
                                        config[0] = (byte) ((audioObjectType & 0x1F) << 3 | (sampleRateIndex & 0x0E) >>> 1);
                                        config[1] = (byte) ((sampleRateIndex & 0x01) << 7 | (channelConfig & 0x0F) << 3);

                                        sampleFrequency = AudioTrack.AAC_SAMPLE_RATE_TABLE[sampleRateIndex];
                                        // Built from the first usable frame only; later headers
                                        // are not compared with it.
                                        track = new AudioTrack(sdp, sampleFrequency, config);
                                    }

                                    try
                                    {
                                        // Nothing is sent before the tracks are ready or while
                                        // video is still seeking its key frame; the finally block
                                        // passes these packets on.
                                        if (!sdp.areTracksReady())
                                        {
                                            return;
                                        }

                                        // Audio waits until the video stream has reached a key frame
                                        if (seekToKeyFrame)
                                        {
                                            return;
                                        }

                                        while (!isShutdown)
                                        {
                                            try
                                            {
                                                sdp.waitForPlayRequest();
                                                break;
                                            }
                                            catch (InterruptedException iex)
                                            {

                                            }
                                        }

                                        init(packet);

                                        // The PTS is in 90 kHz ticks, rescaled to the sample rate;
                                        // e.g. 180,000 at 44,100 Hz gives 88,200.
                                        long timestamp = packet.getPTS() * sampleFrequency / 90000;

                                        long auSize = (aacData[3] & 0x03) << 11; // Access Unit Size 13bit
                                        auSize |= (aacData[4] & 0xFF) << 3;
                                        long auHeader = (auSize | ((aacData[5] & 0xE0) >> 5));

                                        rtpPacket.setTimestamp(timestamp);
                                        // Same AU header layout as in
                                        // RTPPacket.Factory.createAAC, one header per ADTS frame.
                                        int frameCount = 0;
                                        // The first pass only measures; e.g. frames of 207 and 107
                                        // bytes give frameCount 2 and frameBytes 200 + 100 = 300,
                                        // so the payload is 300 + 2 + 2 x 2 = 306 bytes. Each step
                                        // advances at least 7 bytes, because adtsFrameLength
                                        // returns at least 7 while the loop condition holds, and a
                                        // tail under 7 bytes is ignored.
                                        int frameBytes = 0;
                                        for (int offset = 0; offset + 7 <= aacData.length; )
                                        {
                                            int frameLength = adtsFrameLength(aacData, offset);
                                            frameCount++;
                                            frameBytes += frameLength - 7;
                                            offset += frameLength;
                                        }
                                        rtpPacket.setPayloadSize(frameBytes + 2 + 2 * frameCount);
                                        byte[] buffer = rtpPacket.getBuffer();
                                        int payloadOffset = rtpPacket.getPayloadOffset();

                                        // AU-headers-length in bits, 16 per frame; two frames give
                                        // 32, written as 0x00 0x20.
                                        buffer[payloadOffset] = (byte) ((frameCount * 16) >>> 8);
                                        payloadOffset++;

                                        buffer[payloadOffset] = (byte) (frameCount * 16);
                                        payloadOffset++;

                                        // The frames land after all the AU headers.
                                        int dataOffset = payloadOffset + 2 * frameCount;
                                        for (int offset = 0; offset + 7 <= aacData.length; )
                                        {
                                            // Recomputes the same lengths as the first pass, so
                                            // the headers and bodies fill exactly the size set
                                            // above; e.g. a frame size of 200 writes 6 and then
                                            // 64.
                                            int frameLength = adtsFrameLength(aacData, offset);
                                            buffer[payloadOffset] = (byte) (((frameLength - 7) & 0x1FE0) >>> 5);
                                            payloadOffset++;
                                            buffer[payloadOffset] = (byte) (((frameLength - 7) & 0x1F) << 3);
                                            payloadOffset++;
                                            System.arraycopy(aacData, offset + 7, buffer, dataOffset, frameLength - 7);
                                            dataOffset += frameLength - 7;
                                            offset += frameLength;
                                        }

                                        track.send(rtpPacket);

                                        audioPacketCount++;
                                        // Counts the whole RTP payload, AU header section
                                        // included.
                                        audioByteCount += rtpPacket.getLength() - rtpPacket.getPayloadOffset();
                                    }
                                    finally
                                    {
                                        super.consume(packet);
                                    }
                                }
                            };
                        }

                        // Any other stream type returns null.
                        return elementaryStream;
                    }
                });

        try
        {
            // Blocks for the life of the stream; anything thrown is printed, and play then returns
            // normally.
            transportStream.run();
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Only sets the flag: each sender throws on its next packet, and each report timer cancels
     * itself on its next tick.
     */
    public void shutdown()
    {
        isShutdown = true;
    }

    /**
     * Reads the 13-bit frame length from header bytes 3-5 at offset, a length that includes the
     * 7-byte header; bytes 0x00, 0x19 and 0xE0 give 25 x 8 + 7 = 207. A length under 7, or one
     * running past the array, is replaced by everything left, so the last frame takes the rest.
     */
    private static int adtsFrameLength(byte[] data, int offset)
    {
        int length = ((data[offset + 3] & 0x03) << 11) | ((data[offset + 4] & 0xFF) << 3) | ((data[offset + 5] & 0xE0) >> 5);
        return (length < 7 || offset + length > data.length) ? data.length - offset : length;
    }
}
