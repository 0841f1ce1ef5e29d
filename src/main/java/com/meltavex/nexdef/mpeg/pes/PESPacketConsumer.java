package com.meltavex.nexdef.mpeg.pes;

/**
 * Single-method callback taking one PESPacket per call.
 */
public interface PESPacketConsumer {
    /**
     * Consume
     * 
     * @param pesPacket The pes packet
     */
    void consume(final PESPacket pesPacket);
}
