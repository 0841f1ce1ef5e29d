/*
 * Splits an H.264 payload, read through a DataSource, into slices separated by the four-byte start
 * code 00 00 00 01. Parsing is lazy: the first call to getSliceCount, getSlice, isKeyFrame or
 * toString runs ensureLoaded, and the result stays cached until reset. Slice objects come from a
 * pool that starts at eight and doubles when full, and they are overwritten in place on the next
 * parse, so callers should not keep them across a reset.
 */
package com.meltavex.nexdef.h264.nalu;

/**
 * Container for provided NALU List buffer.
 */
public class NaluAccessUnit implements DataSource {

    /** byte sequence 0x00000001 */
    private static final byte[] SLICE_PREFIX = new byte[] { 0x00, 0x00, 0x00, 0x01 };

    private final DataSource ds;
    private boolean isLoaded = false;
    private NaluSlice[] slices = null;
    private int sliceCount = 0;

    public NaluAccessUnit(DataSource dataSource) {
        ds = dataSource;
        slices = new NaluSlice[8];
        for (int i = 0; i < slices.length; i++) {
            slices[i] = new NaluSlice();
        }
    }

    @Override
    public byte[] getBuffer() {
        return ds.getBuffer();
    }

    @Override
    public int getOffset() {
        return ds.getOffset();
    }

    @Override
    public int getSize() {
        return ds.getSize();
    }

    /** Resets this un-populated NALU Access Unit. */
    public void reset() {
        // Keeps the slice pool; only the count and the loaded flag are cleared, so the next query
        // parses the payload again.
        isLoaded = false;
        sliceCount = 0;
    }

    /** Returns the total number of slices in this Access Unit. */
    public int getSliceCount() {
        ensureLoaded();
        return sliceCount;
    }

    public NaluSlice getSlice(int index) {
        ensureLoaded();
        if (index < 0 || index >= sliceCount) {
            throw new ArrayIndexOutOfBoundsException("index '" + index + "' is out of bounds");
        }
        return slices[index];
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < getSliceCount(); i++) {
            buffer.append("\n" + getSlice(i));
        }
        return buffer.toString();
    }

    /**
     * True when the first slice is an access unit delimiter whose primary picture type is 0, or
     * when any slice is a coded IDR picture.
     */
    public boolean isKeyFrame() {
        int sliceCount = getSliceCount();
        for (int i = 0; i < sliceCount; i++) {
            NaluSlice slice = getSlice(i);
            NaluType naluType = slice.getNaluType();
            if ((i == 0 && naluType.isAccessUnitDelimiter() &&
                    NaluPrimaryPicType.NALU_PRIMARY_PIC_TYPE_0.equals(slice.getPrimaryPicType())) ||
                    NaluType.NALU_TYPE_CODED_SLICE_IDR_PICTURE.equals(naluType)) {
                return true;
            }
        }

        return false;
    }

    private void ensureLoaded() {
        if (!isLoaded) {
            /////////////////////////////////////////////////////////////////////////////
            // 1. Identify all Slice Boundaries
            // 2. Iterate over all Slice boundaries and update Slice object
            ///////////////////////////////////////////////////////////////////
            final byte[] buf = ds.getBuffer();
            int beg = getOffset();
            int end = 0;

            // Last index at which a full start code can still begin. Example: offset 0, size 11,
            // payload 00 00 00 01 AA BB 00 00 00 01 CC gives 7; the first pass stores AA BB at 4
            // with length 2, ending at the start code found at 6, and the second pass scans from
            // 10, which is past 7, and stores CC as the final slice of length 1.
            final int lastSliceStartIndex = ds.getOffset() + ds.getSize() - SLICE_PREFIX.length;
            while (isSlicePrefixAt(buf, ds.getOffset(), ds.getSize(), beg)) {

                beg += SLICE_PREFIX.length;
                int off = beg;

                while (beg <= lastSliceStartIndex && !(buf[beg] == SLICE_PREFIX[0] && isSlicePrefixAt(buf, ds.getOffset(), ds.getSize(), beg))) {
                    beg++;
                }
                end = beg;

                if (end > lastSliceStartIndex) {
                    nextSlice().update(buf, off, ds.getSize() - (off - ds.getOffset()));
                    isLoaded = true;
                    return;
                }

                nextSlice().update(buf, off, end - off);
            }
            // Reached only when the payload does not begin with a start code or its bounds fall
            // outside the buffer, since every later pass stops on a start code or returns.
            throw new IllegalStateException("Invalid slice at position: " + beg);
        }
    }

    /** Returns the next unused slice, enlarging the slice array when it is full. */
    private NaluSlice nextSlice() {
        if (sliceCount >= slices.length) {
            NaluSlice[] grown = new NaluSlice[slices.length * 2];
            System.arraycopy(slices, 0, grown, 0, slices.length);
            for (int i = slices.length; i < grown.length; i++) {
                grown[i] = new NaluSlice();
            }
            slices = grown;
        }
        return slices[sliceCount++];
    }

    /** Returns whether the slice prefix starts at the given position within the data bounds. */
    private boolean isSlicePrefixAt(byte[] buf, int offset, int size, int ptr) {
        // Rejects a null buffer, data bounds beyond the array, or a start code that would run past
        // the end of the data.
        if (buf == null || (offset + size) > buf.length || ptr + SLICE_PREFIX.length > (offset + size)) {
            return false;
        }
        for (int i = 0; i < SLICE_PREFIX.length; i++) {
            if (buf[ptr+i] != SLICE_PREFIX[i]) return false;
        }
        return true;
    }

    public static interface Encoder {
        public int getEncodedSize(NaluAccessUnit nalu);
        public void encode(byte[] dst, int offset, NaluAccessUnit nalu);
    }
}
