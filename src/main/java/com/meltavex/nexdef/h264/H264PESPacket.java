/*
 * PES packet for H.264 video whose payload is split into slices by an embedded NaluAccessUnit. The
 * unit reads this packet's buffer through an anonymous DataSource, and reset clears both the
 * packet state and the parsed slices so a reused packet is parsed afresh.
 */
package com.meltavex.nexdef.h264;

import com.meltavex.nexdef.h264.nalu.DataSource;
import com.meltavex.nexdef.h264.nalu.NaluAccessUnit;
import com.meltavex.nexdef.mpeg.pes.PESPacket;

/**
 * Specialized type of PES packet designed for H.264/AVC video content.
 * @see PESPacket
 */
public class H264PESPacket extends PESPacket {

    /**
     * Each method reads from the packet on every call, so the unit sees the current buffer and
     * payload bounds rather than values fixed at construction.
     */
    private NaluAccessUnit nalu = new NaluAccessUnit(new DataSource() {
        @Override
        public byte[] getBuffer() {
            return H264PESPacket.this.getBuffer();
        }

        @Override
        public int getOffset() {
            return getPayloadOffset();
        }

        @Override
        public int getSize() {
            return getPayloadLength();
        }
    });

    public NaluAccessUnit getNaluAccessUnit() {
        return nalu;
    }

    public StringBuffer toString(String prefix) {
        return super.toString(prefix, toString(prefix, null));
    }

    public StringBuffer toString(String prefix, StringBuffer buffer) {
        StringBuffer buf = new StringBuffer();
        buf.append(prefix).append("  H.264 = {\n");
        buf.append(prefix).append(nalu.toString());
        buf.append(prefix).append("  }\n");
        return buf;
    }

    protected int getInitialBufferSize() {
        return 30720;
    }

    public void reset() {
        super.reset();
        nalu.reset();
    }
}
