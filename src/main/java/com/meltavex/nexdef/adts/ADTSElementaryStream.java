package com.meltavex.nexdef.adts;

import com.meltavex.nexdef.mpeg.pes.PESPacket;
import com.meltavex.nexdef.mpeg.pes.PacketizedElementaryStream;

/**
 * @see ADTSFrame
 */
public class ADTSElementaryStream extends PacketizedElementaryStream {

    public ADTSElementaryStream(int pid) {
        super(pid);
    }

    /**
     * Consumes a fully populated, ready-to-parse PES packet.
     * @param packet The fully populated packet
     */
    @SuppressWarnings("unused")
    protected void consume(ADTSPESPacket packet) {
        // template method, do nothing
    }

    /**
     * The cast holds for packets made by createPESPacket, which always returns an ADTSPESPacket.
     */
    @Override
    protected void consume(PESPacket packet) {
        consume((ADTSPESPacket) packet);
    }

    /**
     * Factory hook so the base stream fills ADTS-typed packets.
     */
    protected PESPacket createPESPacket() {
        return new ADTSPESPacket();
    }

}
