package com.meltavex.nexdef.h264;

import com.meltavex.nexdef.mpeg.pes.PESPacket;
import com.meltavex.nexdef.mpeg.pes.PacketizedElementaryStream;

public class H264ElementaryStream extends PacketizedElementaryStream {

    public H264ElementaryStream(int pid) {
        super(pid);
    }

    /**
     * Consumes a fully populated, ready-to-parse PES packet.
     * @param packet The fully populated packet
     */
    @SuppressWarnings("unused")
    protected void consume(H264PESPacket packet) {
        // template method, do nothing
    }

    /**
     * The cast holds for packets made by createPESPacket, which always returns an H264PESPacket.
     */
    @Override
    protected void consume(PESPacket packet) {
        consume((H264PESPacket) packet);
    }

    /**
     * Factory hook so the base stream fills H.264-typed packets.
     */
    protected PESPacket createPESPacket() {
        return new H264PESPacket();
    }

}
