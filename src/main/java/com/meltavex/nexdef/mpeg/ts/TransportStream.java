package com.meltavex.nexdef.mpeg.ts;

import com.meltavex.nexdef.mpeg.es.ElementaryStream;
import com.meltavex.nexdef.mpeg.psi.ProgramAssociationTable;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;
import java.util.Map;

public class TransportStream
implements Runnable {

    private final TSPacket packet              = new TSPacket();
    private final ElementaryStreamKey key      = new ElementaryStreamKey();
    private Map                         streams   = new HashMap();
    private final ByteBuffer            buffer    = ByteBuffer.allocate(TSPacket.SIZE * 256);


    private final ReadableByteChannel  input;
    private final ElementaryStream.Factory esFactory;




    //
    // Constructors
    //

    /**
     * Constructor.
     *
     * @param input The input channel from which transport stream packets are to be read
     * @param esFactory A factory for creating elementary streams of appropriate types
     */
    public TransportStream(
        ReadableByteChannel input,
        ElementaryStream.Factory esFactory) {


        ((Buffer) buffer).position(buffer.limit());
        this.input      = input;
        this.esFactory  = esFactory;

        register(new ProgramAssociationTable(this));
    }




    //
    // Public methods
    //

    public ElementaryStream.Factory getElementaryStreamFactory() {
        return esFactory;
    }


    /**
     * Reset this Transport Stream to its initial state
     */
    public void reset() {

        ((Buffer) buffer).position(buffer.limit());

        streams.clear();
        register(new ProgramAssociationTable(this));
    }


    /**
     * Get the PAT (Program Association Table)
     *
     * @return The PAT for this transport stream
     */
    public ProgramAssociationTable getProgramAssociationTable() {

        return (ProgramAssociationTable) streams.get(new ElementaryStreamKey().setPID(0));
    }


    /**
     * Unregister an elementary stream as it will no longer be needed
     */
    public boolean unregister(ElementaryStream es) {

        return streams.values().remove(es);
    }


    /**
     * Register an elementary stream to receive the TS packets for its PID
     *
     * @param es The elementary stream that wants the packets of its PID
     */
    public void register(ElementaryStream es) {

        streams.put(new ElementaryStreamKey().setPID(es.getPID()), es);
    }


    /**
     * Get the current Transport Stream packet
     *
     * @return The current Transport Stream packet
     */
    public TSPacket current() {
        return packet;
    }


    /**
     * Advance to the next TS packet
     *
     * @return True if there's another TS packet, or false at end of stream
     */
    public boolean hasMore() {

        // Keep reading until a whole packet is buffered or the input ends; a failed read is thrown
        while (buffer.remaining() < TSPacket.SIZE) {

            buffer.compact();

            int read;
            try {

                read = input.read(buffer);

            } catch (IOException ioEx) {

                throw new RuntimeException(ioEx);
            } finally {

                ((Buffer) buffer).flip();
            }

            if (read == -1) {

                break;
            }
        }

        if (buffer.remaining() < TSPacket.SIZE) {

            return false;
        }

        buffer.get(packet.getBytes());
        return true;
    }


    @Override
    public void run() {

        while (hasMore()) {

            ElementaryStream es =
                (ElementaryStream) streams.get(key.setPID(packet.getPID()));

            if (es != null) {

                es.consume(packet);
            }
        }
    }








    //
    // Private data
    //

    private class ElementaryStreamKey {

        private int pid = -1;

        /**
         * Set the pid in the call chain friendly fashion as there are many times this needs to be
         * done in a pretty tight loop
         *
         * @param pid The PID to be matched
         * @return This key with the PID set
         */
        public ElementaryStreamKey setPID(int pid) {

            this.pid = pid;
            return this;
        }

        @Override
        public int hashCode() {
            return pid;
        }

        @Override
        public boolean equals(Object other) {

            return ((ElementaryStreamKey) other).pid == pid;
        }
    }
}
