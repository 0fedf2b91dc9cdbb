package com.fennolia.lib.util;

import java.nio.charset.StandardCharsets;

/**
 * Turns the library's stored strings into text. The bytes are taken as they are.
 */
public final class ByteStrings {

    public static String decode(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
