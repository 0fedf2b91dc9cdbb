/*
 * Encrypts and decrypts ISO-8859-1 text with AES in CBC mode, using a key and IV given by the
 * caller. The cipher has no padding of its own, so text is padded with spaces before encryption.
 * Encryption returns raw bytes but decryption takes hex, so callers convert with bytesToHex and
 * hexToBytes. One Cipher is shared and set up again on each call, which is why both operations are
 * synchronized.
 */
package com.solvirio.topplaces.Util;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.internal.Util;

public class MCrypt {

    private final Cipher cipher;
    private final SecretKeySpec keyspec;
    private final IvParameterSpec ivspec;
    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    // constructor
    public MCrypt(byte[] iv, byte[] secKey) {
        // Initialization Vector
        this.ivspec = new IvParameterSpec(iv);
        // wrap key data in SecretKeySpec; an empty key gives none, so encrypt and decrypt fail
        // (and are logged) where they are used instead of this constructor throwing
        this.keyspec = secKey.length == 0 ? null : new SecretKeySpec(secKey, "AES");

        try {
            this.cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }


    // Encryptor for ISO-8859-1 text
    public synchronized byte[] encrypt(String text) {
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException("Empty string");
        }

        try {
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
            // ISO-8859-1 maps each char to one byte, so padding the chars is also padding the
            // bytes, as NoPadding requires whole blocks; getBytes writes a replacement byte for
            // any char outside that charset.
            return cipher.doFinal(padString(text).getBytes(ISO_8859_1));
        } catch (Throwable th) {
            throw new IllegalStateException("[encrypt] " + th.getMessage(), th);
        }
    }


    // Decryptor for hex-encoded input, returns ISO-8859-1 text
    public synchronized String decrypt(String code) {
        if (code == null || code.isEmpty()) {
            throw new IllegalArgumentException("Empty string");
        }

        try {
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            byte[] decrypted = cipher.doFinal(hexToBytes(code));
            // Spaces that padString added at encryption are not removed, so the returned text
            // still has them.
            return new String(decrypted, ISO_8859_1);
        } catch (Throwable th) {
            throw new IllegalStateException("[decrypt] " + th.getMessage(), th);
        }
    }


    public static String bytesToHex(byte[] data) {
        StringBuilder buf = new StringBuilder(data.length << 1);

        for (byte b : data) {
            // Masking with 0xff turns a signed byte into 0..255: byte -1 becomes 255 and prints
            // "ff", while 10 is below 0x10 and gets a leading zero to give "0a".
            int i = ((int) b) & 0xff;
            if (i < 0x10) {
                buf.append('0');
            }
            buf.append(Integer.toHexString(i));
        }

        return buf.toString();
    }

    public static byte[] hexToBytes(String str) {
        if (str==null || str.length() < 2) {
            return Util.EMPTY_BYTE_ARRAY;
        } else {
            // Each pair of hex digits gives one byte, so an odd last character is dropped; "0aff"
            // gives {10, -1}, and a non-hex digit makes parseInt throw.
            int len = str.length() / 2;
            byte[] buffer = new byte[len];
            for (int i=0; i<len; i++) {
                int offset = i << 1;
                buffer[i] = (byte) Integer.parseInt(str.substring(offset, offset+2), 16);
            }
            return buffer;
        }
    }

    // this method makes sure that the length of string is a multiple of 16.
    private static String padString(String source) {
        int lengthRemaining = 16 - source.length() % 16;
        int paddedLength = source.length() + lengthRemaining;
        if (lengthRemaining == 0) {
            return source;
        }
        StringBuilder sb = new StringBuilder(paddedLength);
        sb.append(source);
        while (lengthRemaining-- > 0) {
            sb.append(' ');
        }
        return sb.toString();
    }

}
