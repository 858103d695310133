/*
 * Encrypts and decrypts protocol text with AES/ECB/PKCS5Padding and carries ciphertext as
 * unwrapped Base64. It also derives a one-way password digest. Both directions rebuild the key
 * from AppConfig's app key on each call, so sender and receiver must hold the same app key.
 */
package com.valmelor.globalsdk.proguard.util;

import android.util.Base64;

import com.valmelor.globalsdk.proguard.core.AppConfig;
import com.valmelor.globalsdk.util.EncryptUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The protocol's encoding: AES/ECB/PKCS5Padding keyed by the MD5 of the app key, in Base64.
 */
public final class CryptoUtils {

    public static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * An MD5 digest is always 16 bytes, so the key is AES-128 whatever the length of the app key.
     */
    private static SecretKeySpec key() {
        byte[] keyBytes = EncryptUtils.encryptMD5(AppConfig.getAppKey().getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(keyBytes, "AES");
    }

    public static String encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] out = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String cipherText) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key());
            byte[] out = cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
            return new String(out, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // Checked errors surface as an unchecked IllegalStateException, including
            // BadPaddingException when the text was encrypted under another key or was altered.
            throw new IllegalStateException(e);
        }
    }

    /**
     * One-way: lower-case MD5 of the password followed by the app key.
     */
    public static String encryptPassword(String password) {
        // For example, password pw with app key K hashes the string pwK, giving 32 lower-case hex
        // digits.
        return EncryptUtils.encryptMD5ToString(password + AppConfig.getAppKey()).toLowerCase();
    }
}
