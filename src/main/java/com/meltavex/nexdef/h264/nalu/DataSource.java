package com.meltavex.nexdef.h264.nalu;

/**
 * Provides access to existing data source. Mainly useful for data backed by
 * PES Packet where buffer includes PES Header and Elementary Stream data.
 */
public interface DataSource {
    /**
     * getOffset and getSize bound the elementary-stream region; other bytes of the buffer, such as
     * the PES header, are outside it.
     */
    public byte[] getBuffer();
    public int getOffset();
    public int getSize();
}
