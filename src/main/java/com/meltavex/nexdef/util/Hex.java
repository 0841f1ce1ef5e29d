/*
 * Encodes length bytes from off as hex through Bouncy Castle, two output bytes per input byte.
 */
package com.meltavex.nexdef.util;

/**
 * Lower-case hexadecimal, as ASCII bytes.
 */
public final class Hex {

    private Hex() {
    }

    public static byte[] encode(byte[] data, int off, int length) {
        return org.bouncycastle.util.encoders.Hex.encode(data, off, length);
    }
}
