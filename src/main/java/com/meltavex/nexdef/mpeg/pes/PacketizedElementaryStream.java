/*
 * Rebuilds PES packets for one PID. Each TS packet is checked against the PID and added to a
 * single reused PESPacket. Once add reports the packet complete, it goes to the protected consume
 * hook and is then reset.
 */
package com.meltavex.nexdef.mpeg.pes;

import com.meltavex.nexdef.mpeg.es.AbstractElementaryStream;
import com.meltavex.nexdef.mpeg.ts.TSPacket;

/**
 * Simple PacketizedElementaryStream
 */
public class PacketizedElementaryStream extends AbstractElementaryStream {
    /**
     * Set while fields initialize, before subclass fields exist, so an overriding createPESPacket
     * must not read them.
     */
    private final PESPacket pesPacket = createPESPacket();

    public PacketizedElementaryStream(final int pid) {
        super(pid);
    }

    @Override
    public void consume(final TSPacket tsPacket) {
        if (getPID() != tsPacket.getPID()) {
            throw new IllegalStateException("This TS Packet[PID:" + tsPacket.getPID()
                    + "] cannot be consumed by ES[PID:" + getPID() + "]");
        }

        if (pesPacket.add(tsPacket)) {
            consume(pesPacket);
            // Reset runs after the hook returns, so the hook must copy what it needs first.
            pesPacket.reset();
        }
    }

    protected PESPacket createPESPacket() {
        return new PESPacket();
    }

    protected void consume(final PESPacket pesPacket) {
        // subclasses handle complete PES packets here
    }
}
