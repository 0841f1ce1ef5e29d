/*
 * Contract for a stream bound to one PID that consumes TS packets. The nested Factory builds a
 * stream from a PID, a stream type and a program number.
 */
package com.meltavex.nexdef.mpeg.es;

import com.meltavex.nexdef.mpeg.ts.TSPacket;
import com.meltavex.nexdef.mpeg.ts.TSPacketConsumer;

public interface ElementaryStream extends TSPacketConsumer {
    public static interface Factory {
        ElementaryStream create(final int pid, final int streamType, final int programNumber);
    }

    /**
     * @return the PID of this stream
     */
    int getPID();

    @Override
    void consume(TSPacket tsPacket);
}
