package com.meltavex.nexdef.h264.nalu;

import com.meltavex.nexdef.util.ByteUtils;

/**
 * Constructs and encodes the data for compatibility with FLASH Video (FLV) files.
 *
 * @see #getEncodedSize(NaluAccessUnit)
 */
public class NaluFlvAccessUnitEncoder implements NaluAccessUnit.Encoder {

    /**
     * Each slice becomes a 4-byte length followed by its bytes. Slices of 10 and 20 bytes give 2 *
     * 4 + 30 = 38.
     */
    public int getEncodedSize(NaluAccessUnit nalu) {
        int size = nalu.getSliceCount() * 4; // Size of 32-bit integer for each slice
        for (int i = 0; i < nalu.getSliceCount(); i++) {
            size += nalu.getSlice(i).getSize();
        }
        return size;
    }

    public void encode(byte[] dst, int offset, NaluAccessUnit nalu) {
        for (int i = 0; i < nalu.getSliceCount(); i++) {
            NaluSlice slice = nalu.getSlice(i);
            ByteUtils.encode(dst, offset, 4, slice.getSize());
            offset += 4;
            System.arraycopy(slice.getBuffer(), slice.getOffset(), dst, offset, slice.getSize());
            offset += slice.getSize();
        }
    }

}
