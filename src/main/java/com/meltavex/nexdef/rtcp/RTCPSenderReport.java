/*
 * Builds an RTCP sender report in one fixed 28-byte array. The setters overwrite fields in place
 * and getBuffer hands out that same array, so one instance can be refilled and resent. setNTP
 * writes the wall-clock fields and then asks the installed adaptor for the matching RTP timestamp,
 * so setRTPTimestampAdaptor must be called before it. The packet and byte counters are set
 * independently of the time fields.
 */
package com.meltavex.nexdef.rtcp;

public class RTCPSenderReport
    implements RTCPPacket
{
    public interface RTPTimestampAdaptor
    {
        public long adapt(long ntp);
    }

    /**
     * Layout: header (4 bytes), SSRC (4), NTP seconds and fraction (8), RTP timestamp (4), packet
     * count (4) and byte count (4), which makes 28 bytes with no report blocks.
     */
    private byte[] data = new byte[28];
    /**
     * Null until set, and setNTP dereferences it, so calling setNTP first throws
     * NullPointerException.
     */
    private RTPTimestampAdaptor adaptor = null;

    public RTCPSenderReport()
    {
        data[0] = (byte) 0x80; // V=2, P=0, RC=0
        data[1] = (byte) 0xC8; // PT=200 SR-Packet type
        data[2] = (byte) 0x0;  // Length 16 bits long
        // The length field counts 32-bit words minus one: 28 / 4 - 1 = 6.
        data[3] = (byte) 0x6;  // 7 32b long words
    }

    public void setRTPTimestampAdaptor(RTPTimestampAdaptor adaptor)
    {
        this.adaptor = adaptor;
    }

    public void setSSRC(byte[] ssrc)
    {
        System.arraycopy(ssrc, 0, data, 4, 4);
    }

    public void setNTP(long ntp)
    {
        // ntp is in milliseconds; e.g. 1,500 gives 1 here and leaves 500 ms for the fraction
        // below.
        long seconds = ntp / 1000;
        data[8] = (byte) ((seconds >>> 24) & 0xFF);
        data[9] = (byte) ((seconds >>> 16) & 0xFF);
        data[10] = (byte) ((seconds >>> 8) & 0xFF);
        data[11] = (byte) (seconds & 0xFF);

        // Milliseconds scaled to an approximate 32-bit NTP fraction
        long fractional = ntp % 1000 * 1000L * 1000L * 1000L / 233L;
        // Each millisecond adds 10^9 / 233, about 4,291,845, close to 2^32 / 1000 (about
        // 4,294,967), so 500 ms becomes 2,145,922,746; even 999 ms gives about 4.2876e9, still
        // below 2^32.
        data[12] = (byte) ((fractional >>> 24) & 0xFF);
        data[13] = (byte) ((fractional >>> 16) & 0xFF);
        data[14] = (byte) ((fractional >>> 8) & 0xFF);
        data[15] = (byte) (fractional & 0xFF);

        // The RTP timestamp is derived from the same ntp value, so both clocks in the report
        // describe the same instant.
        setTimestamp(adaptor.adapt(ntp));
    }

    private void setTimestamp(long timestamp)
    {
        // Writes the low 32 bits big-endian; each byte cast keeps only the shifted byte, so bits
        // above 32 are dropped.
        data[16] = (byte) ((timestamp & 0xFF000000) >>> 24);
        data[17] = (byte) ((timestamp & 0x00FF0000) >>> 16);
        data[18] = (byte) ((timestamp & 0x0000FF00) >>> 8);
        data[19] = (byte) ((timestamp & 0x000000FF) >>> 0);
    }

    public void setPacketsSent(long count)
    {
        // Same big-endian 32-bit layout as the timestamp, so counts wrap modulo 2^32.
        data[20] = (byte) ((count & 0xFF000000) >>> 24);
        data[21] = (byte) ((count & 0x00FF0000) >>> 16);
        data[22] = (byte) ((count & 0x0000FF00) >>> 8);
        data[23] = (byte) ((count & 0x000000FF) >>> 0);
    }

    public void setBytesSent(long count)
    {
        data[24] = (byte) ((count & 0xFF000000) >>> 24);
        data[25] = (byte) ((count & 0x00FF0000) >>> 16);
        data[26] = (byte) ((count & 0x0000FF00) >>> 8);
        data[27] = (byte) ((count & 0x000000FF) >>> 0);
    }

    public byte[] getBuffer()
    {
        // Returns the live array, so a later setter call changes what a caller already holds.
        return data;
    }

    public int getOffset()
    {
        return 0;
    }

    public int getLength()
    {
        return data.length;
    }
}
