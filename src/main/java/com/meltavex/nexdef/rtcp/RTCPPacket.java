/*
 * Exposes a packet's bytes as an array plus the offset and length to send.
 */
package com.meltavex.nexdef.rtcp;

public interface RTCPPacket
{
    public byte[] getBuffer();

    public int getOffset();

    public int getLength();
}
