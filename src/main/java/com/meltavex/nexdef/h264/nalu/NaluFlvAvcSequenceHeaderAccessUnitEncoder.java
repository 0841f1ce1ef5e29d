package com.meltavex.nexdef.h264.nalu;

import com.meltavex.nexdef.util.ByteUtils;

/** Encodes slices as 16-bit length-prefixed entries for an FLV AVC sequence header. */
public class NaluFlvAvcSequenceHeaderAccessUnitEncoder implements NaluAccessUnit.Encoder {

    /**
     * Layout: a 2-byte length and data per slice, with a count byte of 1 before every slice except
     * the first. Slices of 20 and 4 bytes give 2 * 3 - 1 + 24 = 29. With no slices the result is
     * -1.
     */
    public int getEncodedSize(NaluSlice[] slices) {
        int size = slices.length * 3 - 1; // 16-bit length per slice plus a count byte between slices
        for (int i = 0; i < slices.length; i++) {
            size += slices[i].getSize();
        }
        return size;
    }

    public int getEncodedSize(NaluAccessUnit nalu) {
        int count = nalu.getSliceCount();
        int size = count * 3 - 1; // 16-bit length per slice plus a count byte between slices
        for (int i = 0; i < count; i++) {
            NaluSlice slice = nalu.getSlice(i);
            size += slice.getSize();
        }
        return size;
    }

    /**
     * Writes the same layout that getEncodedSize(NaluSlice[]) measures.
     */
    public void encode(byte[] dst, int offset, NaluSlice[] slices) {
        for (int i = 0; i < slices.length; i++) {
            if (i != 0) {
                dst[offset++] = 1; // Number of SPS or PPS
            }
            NaluSlice slice = slices[i];
            ByteUtils.encode(dst, offset, 2, slice.getSize());
            offset += 2;
            System.arraycopy(slice.getBuffer(), slice.getOffset(), dst, offset, slice.getSize());
            offset += slice.getSize();
        }
    }

    /**
     * Same layout as the array overload, taken from the access unit's slices.
     */
    public void encode(byte[] dst, int offset, NaluAccessUnit nalu) {
        int count = nalu.getSliceCount();
        for (int i = 0; i < count; i++) {
            if (i != 0) {
                dst[offset++] = 1; // Number of SPS or PPS
            }
            NaluSlice slice = nalu.getSlice(i);
            ByteUtils.encode(dst, offset, 2, slice.getSize());
            offset += 2;
            System.arraycopy(slice.getBuffer(), slice.getOffset(), dst, offset, slice.getSize());
            offset += slice.getSize();
        }
    }

}
