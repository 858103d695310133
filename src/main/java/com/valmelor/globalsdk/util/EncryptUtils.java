/*
 * Computes MD5 digests, either as the raw 16 bytes or as 32 upper-case hex characters over the
 * UTF-8 bytes of a string.
 */
package com.valmelor.globalsdk.util;

import androidx.annotation.Keep;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@Keep
public final class EncryptUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * MD5 of the UTF-8 bytes as 32 upper-case hex digits (leading zeros kept).
     */
    public static String encryptMD5ToString(String data) {
        return bytes2HexString(encryptMD5(data.getBytes(StandardCharsets.UTF_8)));
    }

    public static byte[] encryptMD5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    private static String bytes2HexString(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift sign-extends negative bytes, but the 0x0F mask keeps just the high nibble;
            // byte 0xA3 (-93) gives A, then 3.
            out[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(out);
    }
}
