/*
 * Wraps one fixed 188-byte transport stream packet and decodes its 4-byte header bit by bit. It
 * locates the payload, which sits after the optional adaptation field, and copies that payload
 * out. TransportStream fills the same instance for every packet through getBytes.
 * TSPacketAdaptationField reads the same live array, so every getter reflects the packet most
 * recently loaded.
 */
package com.meltavex.nexdef.mpeg.ts;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

public class TSPacket {

    public static final int SIZE             = 188;
    /**
     * The 4 header bytes are the only fixed overhead, so 184 is the most payload a packet can
     * carry.
     */
    public static final int MAX_PAYLOAD_SIZE = SIZE - 4;

    public static final byte SYNC_BYTE = 0x47;

    private final byte[] bytes = new byte[SIZE];
    private final TSPacketAdaptationField adaptationField = new TSPacketAdaptationField(this);




    //
    // Constructors
    //

    TSPacket() {
        // Not accessible
    }




    //
    // Object overrides
    //

    @Override
    public String toString() {
        return toString("");
    }

    public String toString(String prefix) {

        StringBuffer sb = new StringBuffer();

        sb.append(prefix).append("TSPacket = {\n");

            sb.append(prefix).append("  pid: " + getPID() + "\n");
            sb.append(prefix).append("  has-sync-byte: " + hasSyncByte() + "\n");
            sb.append(prefix).append("  payload-unit-start: " + isPayloadUnitStart() + "\n");
            sb.append(prefix).append("  continuity-counter: " + getContinuityCounter() + "\n");
            if (hasAdaptationField()) {

                sb.append(getAdaptationField().toString(prefix + "  "));
            }

            if (hasPayload()) {

                sb.append(prefix).append("  Payload = {\n");

                    sb.append(prefix).append("    offset: " + getPayloadOffset() + "\n");
                    sb.append(prefix).append("    length=" + getPayloadLength() + "\n");
                sb.append(prefix).append("  }\n");
            }

        sb.append(prefix).append("}\n");

        return sb.toString();
    }







    //
    // Public methods
    //

    public boolean hasSyncByte() {
        return bytes[0] == SYNC_BYTE;
    }

    public boolean isPayloadUnitStart() {
        return (bytes[1] & 0x40) == 0x40;
    }

    public int getPID() {
        // The PID is 13 bits: the low 5 bits of byte 1 followed by all of byte 2.
        return ((bytes[1] & 0x1F) << 8) | (bytes[2] & 0xFF);
    }

    public int getContinuityCounter() {
        return (bytes[3] & 0x0F);
    }

    public boolean hasAdaptationField() {
        return (bytes[3] & 0x20) == 0x20;
    }

    public TSPacketAdaptationField getAdaptationField() {
        return adaptationField;
    }

    public boolean hasPayload() {
        return (bytes[3] & 0x10) == 0x10;
    }

    public int getPayloadLength() {

        // Payload runs from the computed offset to the end of the packet; e.g. offset 12 leaves
        // 176 bytes.
        return
            !hasPayload() ? 0 : bytes.length - getPayloadOffset();
    }

    public int transferPayload(ByteBuffer buffer) {

        int payloadLength;
        if (!hasPayload()) {

            payloadLength = 0;
        } else {

            payloadLength = getPayloadLength();

            // The room check happens before any byte is written, so an overflow leaves the
            // destination unchanged.
            if (buffer.remaining() < payloadLength) {

                throw new BufferOverflowException();
            }

            buffer.put(bytes, getPayloadOffset(), payloadLength);
        }

        return payloadLength;
    }

    public int transferPayload(byte[] bytes, int offset) {

        int payloadLength;
        if (!hasPayload()) {

            payloadLength = 0;
        } else {

            payloadLength = getPayloadLength();

            // Same check as the ByteBuffer variant, measured from offset to the end of the array.
            if (bytes.length - offset < payloadLength) {

                throw new BufferOverflowException();
            }

            System.arraycopy(this.bytes, getPayloadOffset(), bytes, offset, payloadLength);
        }

        return payloadLength;
    }


    private int getPayloadOffset() {

        if (!hasPayload()) {

            throw new IllegalStateException("This TS Packet has no payload");
        }


        int offset = 4;
        if (hasAdaptationField()) {
            // Byte 4 holds the adaptation field length, which excludes that length byte itself;
            // e.g. a length of 7 gives offset 4+1+7=12.
            offset += 1 + (bytes[4] & 0xFF);
        }

        // An oversized length is capped at 188; e.g. a length of 255 would give 260, so the
        // payload length becomes 0 rather than negative.
        return Math.min(offset, bytes.length);
    }











    //
    // Package methods
    //

    byte[] getBytes() {
        // Returns the backing array itself, so writes into it change this packet.
        return bytes;
    }
}
