package com.solvirio.topplaces.Util;

/**
 * Hex text of bytes.
 */
public final class Hex {

    public static String encodeHexString(byte[] bytes) {
        return MCrypt.bytesToHex(bytes);
    }
}
