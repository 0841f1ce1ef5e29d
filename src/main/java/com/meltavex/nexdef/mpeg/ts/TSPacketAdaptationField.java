/*
 * Decodes the optional adaptation field of the TSPacket it belongs to, reading straight from that
 * packet's live byte array. Byte 4 is the field length and byte 5 holds the flags. The optional
 * parts follow from byte 6 in a fixed order: PCR, OPCR, splice countdown and private data. Each
 * part's offset is therefore found by adding the sizes of the earlier parts whose flags are set.
 * Each getter first checks the matching flag and throws IllegalStateException when the flag is
 * absent; the flag checks in turn throw when the packet has no adaptation field.
 */
package com.meltavex.nexdef.mpeg.ts;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

public class TSPacketAdaptationField {

    /**
     * Points at the owning packet, so the results change whenever that packet's bytes are
     * reloaded.
     */
    private TSPacket packet = null;



    //
    // Constructors
    //

    TSPacketAdaptationField(TSPacket packet) {
        // Not accessible
        this.packet = packet;
    }




    //
    // Object overrides
    //

    @Override
    public String toString() {
        return toString("");
    }

    /**
     * Every line here goes through flag checks, so this throws for a packet without an adaptation
     * field; TSPacket.toString only calls it after checking hasAdaptationField.
     */
    public String toString(String prefix) {

        StringBuffer sb = new StringBuffer();

        sb.append(prefix).append("Adaptation-Field = {\n");

            sb.append(prefix).append("  length: " + getFieldLength() + "\n");
            sb.append(prefix).append("  is-random-access: " + isRandomAccess() + "\n");
            if (hasPCR()) {

                sb.append(prefix).append("  PCR: " + getPCR33() + ":" + getPCR9() + "\n");
            }

            if (hasOPCR()) {

                sb.append(prefix).append("  OPCR: " + getOPCR33() + ":" + getOPCR9() + "\n");
            }

            if (hasSpliceCountdown()) {

                sb.append(prefix).append("  splice-countdown: " + getSpliceCountdown() + "\n");
            }

            sb.append(prefix).append("  has-private-data: " + hasPrivateData() + "\n");
            sb.append(prefix).append("  has-extension: " + hasExtension() + "\n");

        sb.append(prefix).append("}\n");

        return sb.toString();
    }






    //
    // Public methods
    //

    public boolean isRandomAccess() {

        ensureAdaptationField();

        return (packet.getBytes()[5] & 0x40) == 0x40;
    }

    public boolean hasPCR() {

        ensureAdaptationField();

        return (packet.getBytes()[5] & 0x10) == 0x10;
    }

    public long getPCR33() {

        ensurePCR();

        byte[] bytes = packet.getBytes();
        // Builds the 33-bit base from bytes 6-9 shifted left one place plus the top bit of byte
        // 10; e.g. bytes 00 00 00 01 80 give (1<<1)|1 = 3.
        return
                ((bytes[6] & 0xFFL) << 25)
            |   ((bytes[7] & 0xFFL) << 17)
            |   ((bytes[8] & 0xFFL) << 9)
            |   ((bytes[9] & 0xFFL) << 1)
            |   ((bytes[10] & 0x80L) >> 7);
    }

    public int getPCR9() {

        ensurePCR();

        byte[] bytes = packet.getBytes();
        // The 9-bit extension is the low bit of byte 10 followed by byte 11; e.g. 0x01 and 0x2C
        // give 256+44 = 300.
        return
                ((bytes[10] & 0x01) << 8)
            |   (bytes[11] & 0xFF);
    }

    private void ensurePCR() {

        if (!hasPCR()) {

            throw new IllegalStateException("PCR not present in this TS Packet adaptation field");
        }
    }

    public boolean hasOPCR() {

        ensureAdaptationField();

        return (packet.getBytes()[5] & 0x08) == 0x08;
    }

    public long getOPCR33() {

        // getOPCROffset checks the OPCR flag first, so this throws when no OPCR is present.
        int offset = getOPCROffset();

        byte[] bytes = packet.getBytes();
        return
                ((bytes[offset] & 0xFFL) << 25)
            |   ((bytes[offset + 1] & 0xFFL) << 17)
            |   ((bytes[offset + 2] & 0xFFL) << 9)
            |   ((bytes[offset + 3] & 0xFFL) << 1)
            |   ((bytes[offset + 4] & 0x80L) >> 7);
    }

    public int getOPCR9() {

        int offset = getOPCROffset();

        byte[] bytes = packet.getBytes();
        return ((bytes[offset + 4] & 0x01) << 8) | (bytes[offset + 5] & 0xFF);
    }

    private void ensureOPCR() {

        if (!hasOPCR()) {

            throw new IllegalStateException("OPCR not present in this TS Packet adaptation field");
        }
    }

    private int getOPCROffset() {

        ensureOPCR();

        // OPCR follows the 6-byte PCR when one is present, so it starts at byte 6 or 12.
        int offset = 6;
        if (hasPCR()) {

            offset += 6;
        }

        return offset;
    }

    public boolean hasSpliceCountdown() {

        ensureAdaptationField();

        return (packet.getBytes()[5] & 0x04) == 0x04;
    }

    public int getSpliceCountdown() {

        if (!hasSpliceCountdown()) {

            throw new IllegalStateException(
                "Splice Countdown not present in this TS Packet adaptation field");
        }

        // Each clock field present adds 6 bytes; e.g. with both PCR and OPCR the countdown byte is
        // at 18.
        int offset = 6;
        if (hasPCR()) {

            offset += 6;
        }
        if (hasOPCR()) {

            offset += 6;
        }

        return packet.getBytes()[offset] & 0xFF;
    }

    public boolean hasPrivateData() {

        ensureAdaptationField();

        return (packet.getBytes()[5] & 0x02) == 0x02;
    }

    public int getPrivateDataLength() {

        // The byte at the private data offset holds the length, and the data itself starts one
        // byte later.
        return packet.getBytes()[getPrivateDataOffset()] & 0xFF;
    }

    public int transferPrivateData(ByteBuffer dest) {

        int length = getPrivateDataLength();

        // The room is checked before anything is copied, so an overflow leaves dest unchanged.
        if (dest.remaining() < length) {

            throw new BufferOverflowException();
        }

        dest.put(packet.getBytes(), getPrivateDataOffset() + 1, length);

        return length;
    }

    public int transferPrivateData(byte[] dest, int offset) {

        int length = getPrivateDataLength();

        if (dest.length - offset < length) {

            throw new BufferOverflowException();
        }

        System.arraycopy(packet.getBytes(), getPrivateDataOffset() + 1, dest, offset, length);

        return length;
    }

    private int getPrivateDataOffset() {

        if (!hasPrivateData()) {

            throw new IllegalStateException(
                "Private Data not present in this TS Packet adaptation field");
        }

        // Adds the sizes of the earlier optional parts; e.g. PCR, OPCR and splice countdown all
        // present put the length byte at 6+6+6+1 = 19.
        int offset = 6;
        if (hasPCR()) {

            offset += 6;
        }
        if (hasOPCR()) {

            offset += 6;
        }
        if (hasSpliceCountdown()) {

            offset++;
        }

        return offset;
    }

    public boolean hasExtension() {

        ensureAdaptationField();

        return (packet.getBytes()[5] & 0x01) == 0x01;
    }










    //
    // Private methods
    //

    private int getFieldLength() {

        ensureAdaptationField();

        // The byte is read as unsigned, giving 0 to 255.
        return packet.getBytes()[4] & 0xFF;
    }

    private void ensureAdaptationField() {

        if (!packet.hasAdaptationField()) {

            throw new IllegalStateException("This TS Packet has no adaptation field");
        }
    }
}
