/*
 * Builds RTP packets in a byte array that starts as a bare 12-byte header and grows to hold the
 * payload, with setters writing header fields in place. Callers set the payload size first and
 * then copy payload bytes to getPayloadOffset in the returned buffer. The nested Factory keeps one
 * packet and one sender report per stream and fills them for AAC or H.264 payloads, stamping and
 * advancing a 16-bit sequence number for each packet.
 */
package com.meltavex.nexdef.rtp;

import com.meltavex.nexdef.h264.nalu.NaluSlice;
import com.meltavex.nexdef.h264.nalu.NaluType;
import com.meltavex.nexdef.logging.Log;
import com.meltavex.nexdef.logging.LogFactory;
import com.meltavex.nexdef.rtcp.RTCPPacket;
import com.meltavex.nexdef.rtcp.RTCPSenderReport;

public class RTPPacket
{
    private static final Log LOG = LogFactory.getLog(RTPPacket.class);

    /**
     * Only grows: setPayloadSize enlarges it but never shrinks it, so its size can exceed the
     * packet's length.
     */
    private byte[] data = new byte[12];
    private int offset = 0;
    /**
     * Bytes actually in the packet, header plus payload; always 12 more than the payload size.
     */
    private int length = 12;

    public RTPPacket()
    {
        data[0] = (byte) 0x80; // V=2, P=0, X=0, CC=0
    }

    public byte[] getBuffer()
    {
        return data;
    }

    public int getOffset()
    {
        return offset;
    }

    public int getLength()
    {
        return length;
    }

    public void setMarker(boolean marker)
    {
        // The marker is the top bit of byte 1; the low seven bits hold the payload type and are
        // left as they are.
        if(marker)
        {
            data[1] |= (byte) 0x80;
        }
        else
        {
            data[1] &= (byte) 0x7F;
        }
    }

    public boolean getMarker()
    {
        return (data[1] & 0x80) == 0x80;
    }

    public void setSSRC(byte[] ssrc)
    {
        System.arraycopy(ssrc, 0, data, 8, 4);
    }

    public void setPayloadType(int type)
    {
        // Keeps the marker bit and replaces the low 7 bits; e.g. type 96 with the marker set gives
        // 0x80 | 0x60 = 0xE0. A type above 127 loses its top bit.
        data[1] = (byte)(((data[1]) & 0x80) | (type & 0x7F));
    }

    public int getPayloadOffset()
    {
        // Fixed at 12 because byte 0 keeps CC=0 and X=0, so there are no CSRCs or header
        // extension.
        return 12;
    }

    public int getPayloadSize()
    {
        return getLength() - getPayloadOffset();
    }

    public void setPayloadSize(int size)
    {
        // Growing copies the whole old array, so header fields survive; e.g. a 1,000-byte payload
        // on a 12-byte array allocates 1,012 bytes. When the array is already large enough, bytes
        // past the new length keep data from earlier packets, so callers must overwrite the whole
        // payload.
        if(data.length < size + 12)
        {
            byte[] tmp = new byte[size + 12];
            System.arraycopy(data, 0, tmp, 0, data.length);
            data = tmp;
        }

        length = size + 12;
    }

    public void setSequenceNumber(int seqNumber)
    {
        // Low 16 bits big-endian; higher bits are masked off, so 65,536 is written as 0.
        data[2] = (byte)(((0xff00 & seqNumber) >>> 8));
        data[3] = (byte)((((0x00ff) & seqNumber) >>> 0));
    }

    public void setTimestamp(long timestamp)
    {
        // Low 32 bits big-endian; bits above 32 are dropped by the byte casts.
        data[4] = (byte)((0xFF000000 & timestamp) >>> 24);
        data[5] = (byte)((0x00FF0000 & timestamp) >>> 16);
        data[6] = (byte)((0x0000FF00 & timestamp) >>> 8);
        data[7] = (byte)((0x000000FF & timestamp) >>> 0);
    }

    /**
     * Holds one packet and one report that every create call rewrites, so each result must be sent
     * before the next call. The adaptor turns the reports' wall-clock time into this track's RTP
     * time, as RTPTransmitter's own reports do.
     */
    public static class Factory
    {
        /**
         * Sequence numbers run from 0 to 65,535 and wrap back to 0 through the modulo after each
         * packet.
         */
        private static int MAX_SEQ_NUMBER = 0x10000;

        /**
         * Next sequence number to stamp, shared by both packet-creating methods.
         */
        private int seqNumber = 0;
        private RTPPacket rtpPacket = null;
        private RTCPSenderReport rtcpSenderReport = null;

        /**
         * ssrc must hold at least 4 bytes, since both setters copy 4 bytes from it; the adaptor is
         * needed by the report's setNTP.
         */
        public Factory(byte[] ssrc, int payloadType, RTCPSenderReport.RTPTimestampAdaptor adaptor)
        {
            rtpPacket = new RTPPacket();
            rtpPacket.setSSRC(ssrc);
            rtpPacket.setPayloadType(payloadType);

            rtcpSenderReport = new RTCPSenderReport();
            rtcpSenderReport.setSSRC(ssrc);
            rtcpSenderReport.setRTPTimestampAdaptor(adaptor);
        }

        public RTCPPacket createVideoSR(long packetsSent, long bytesSent)
        {
            // Both report methods fill the same report object, so a report already returned
            // changes on the next call of either one.
            long now = System.currentTimeMillis();
            rtcpSenderReport.setNTP(now);
            rtcpSenderReport.setPacketsSent(packetsSent);
            rtcpSenderReport.setBytesSent(bytesSent);
            return rtcpSenderReport;
        }

        public RTCPPacket createAudioSR(long packetsSent, long bytesSent)
        {
            long now = System.currentTimeMillis();
            rtcpSenderReport.setNTP(now);
            rtcpSenderReport.setPacketsSent(packetsSent);
            rtcpSenderReport.setBytesSent(bytesSent);
            return rtcpSenderReport;
        }

        public RTPPacket createAAC(long timecode, boolean marker, byte[] aac)
        {
            rtpPacket.setMarker(true);
            rtpPacket.setSequenceNumber(seqNumber);
            // The timecode is in 90 kHz ticks: dividing by 90 gives ms, which are then scaled to
            // 22,050 Hz; e.g. 90,000 gives 1,000 ms and then 22,050. Integer division truncates at
            // each step.
            rtpPacket.setTimestamp(timecode / 90 * 22050 / 1000);
            // The payload is the AAC frame without its 7-byte ADTS header, plus a 4-byte AU header
            // section; e.g. a 207-byte frame gives a 204-byte payload. aac must hold at least the
            // 7-byte header.
            rtpPacket.setPayloadSize((aac.length - 7 ) + 4);
            byte[] buffer = rtpPacket.getBuffer();
            int payloadOffset = rtpPacket.getPayloadOffset();

            // AU-headers-length in bits: 0x00 0x10 = 16, room for one 2-byte AU header.
            buffer[payloadOffset] = (byte) 0x00;
            payloadOffset++;

            buffer[payloadOffset] = 0x10;
            payloadOffset++;

            // The AU header holds the 13-bit frame size and a 3-bit zero index; for a 200-byte
            // frame, 200 >> 5 = 6 goes in the first byte and (200 & 0x1F) << 3 = 64 in the second.
            buffer[payloadOffset] = (byte)(((aac.length - 7 ) & 0xFE0) >>> 5);
            payloadOffset++;
            buffer[payloadOffset] = (byte)(((aac.length - 7 ) & 0x1F) << 3);
            payloadOffset++;

            // The frame body follows the 4 header bytes, copied from just past the ADTS header.
            System.arraycopy(aac, 7, buffer, payloadOffset, (aac.length - 7));

            seqNumber = (seqNumber + 1) % MAX_SEQ_NUMBER;

            return rtpPacket;
        }

        public RTPPacket createH264(long timecode, boolean marker, NaluSlice slice)
        {
            // Parameter set slices always get the marker, as does any slice the caller flags.
            rtpPacket.setMarker(marker ||
                    slice.getNaluType().equals(NaluType.NALU_TYPE_PICTURE_PARAMETER_SET) ||
                    slice.getNaluType().equals(NaluType.NALU_TYPE_SEQUENCE_PARAMETER_SET)
            );
            rtpPacket.setSequenceNumber(seqNumber);
            // The timecode is written unscaled, so it must already be in 90 kHz RTP units.
            rtpPacket.setTimestamp(timecode);
            rtpPacket.setPayloadSize(slice.getSize());

            // Copies exactly slice.getSize() bytes after the header; setting the payload size just
            // before guarantees the array is large enough.
            System.arraycopy(slice.getBuffer(), slice.getOffset(), rtpPacket.getBuffer(), rtpPacket.getPayloadOffset(), slice.getSize());

            seqNumber = (seqNumber + 1) % MAX_SEQ_NUMBER;

            return rtpPacket;
        }
    }
}
