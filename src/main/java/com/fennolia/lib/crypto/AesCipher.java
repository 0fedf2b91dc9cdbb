/*
 * Encrypts and decrypts strings with AES, exchanging ciphertext as uppercase hex text. Both
 * directions derive the key the same way: the seed's bytes become hex text, whose bytes are
 * zero-padded or cut to 32 to form the key. Decrypting therefore needs the same seed that
 * encrypted. Both use Cipher.getInstance("AES"), so the provider's default mode and padding apply
 * in both directions.
 */
package com.fennolia.lib.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {

    public static String encrypt(final String seed, final String cleartext) throws
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, 
            IllegalBlockSizeException, NoSuchPaddingException {

        // Example: seed "ab" becomes hex "6162", whose four ASCII bytes start the key, followed by
        // 28 zero bytes. Only the first 16 seed bytes can affect the key, since each becomes two
        // hex characters.
        byte[] rawKey = deriveKey(toHex(seed.getBytes()));
        // Uses the default charset; decrypt rebuilds the string with the default charset too, so
        // both ends must share it.
        byte[] result = encrypt(rawKey, cleartext.getBytes());

        return toHex(result);
    }

    private static byte[] encrypt(final byte[] raw, final byte[] clear) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, 
            IllegalBlockSizeException {

        SecretKeySpec key = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(clear);

        return encrypted;
    }

    private static String toHex(final byte[] buf) {

        // A null buffer gives an empty string.
        if (buf == null) {
            return "";
        }

        StringBuffer result = new StringBuffer(2 * buf.length);
        final String HEX = "0123456789ABCDEF";

        for (int i = 0; i < buf.length; i++) {
            byte b = buf[i];
            // Emits the high nibble and then the low one; masking makes negative bytes work. For
            // example, 0x3C gives "3C" and -1 gives "FF".
            result.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
        }

        return result.toString();
    }

    private static byte[] deriveKey(String cipherText) {
        byte[] cipherKey = new byte[32];

        // Zero-pads or truncates the text bytes to a 32-byte key.
        System.arraycopy(cipherText.getBytes(), 0, cipherKey, 0, Math.min(cipherText.getBytes().length, 32));
        SecretKeySpec key = new SecretKeySpec(cipherKey, "AES");
        // Returns the same 32 bytes, so AES is keyed with a 256-bit key.
        return key.getEncoded();
    }

    public static String decrypt(final String seed, final String encrypted) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {

        byte[] rawKey = deriveKey(toHex(seed.getBytes()));
        // Reads hex in pairs. "FF" parses to 255, and byteValue turns it into -1. An odd trailing
        // character is dropped, and non-hex text throws NumberFormatException.
        byte[] enc = new byte[encrypted.length() / 2];
        for (int i = 0; i < enc.length; ++i) {
	      	enc[i] = Integer.valueOf(encrypted.substring(i * 2,i * 2 + 2), 16).byteValue();
        }
        byte[] result = decrypt(rawKey, enc);
        return new String(result);
    }

    private static byte[] decrypt(final byte[] raw, final byte[] encrypted) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException,
            IllegalBlockSizeException {

        SecretKeySpec key = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }
}
