package com.meltavex.nexdef.util;

/**
 * Standard Base64 with padding (RFC 4648); decoding skips whitespace such as a trailing newline.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] decode(String data) {
        return org.bouncycastle.util.encoders.Base64.decode(data);
    }

    public static byte[] decode(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.decode(data);
    }

    public static String encode(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.toBase64String(data);
    }
}
