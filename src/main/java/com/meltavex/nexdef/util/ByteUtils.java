package com.meltavex.nexdef.util;

/**
 * Big-endian integer writes into byte arrays.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * Writes the low length bytes of value at offset, most significant first.
     */
    public static void encode(byte[] dst, int offset, int length, long value) {
        for (int i = length - 1; i >= 0; i--) {
            dst[offset + i] = (byte) value;
            value >>>= 8;
        }
    }
}
