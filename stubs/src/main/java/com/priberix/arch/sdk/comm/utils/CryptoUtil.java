package com.priberix.arch.sdk.comm.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the arch SDK's CryptoUtil: AES/ECB/PKCS5Padding, key = first 16 bytes of
 * SHA-256(secretKey), Base64 text. Failures throw IllegalStateException.
 */
public final class CryptoUtil {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private CryptoUtil() {
    }

    public static String encrypt(String secretKey, String plain) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(secretKey));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IllegalStateException("encrypt failed: " + e, e);
        }
    }

    public static String decrypt(String secretKey, String cipherText) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(secretKey));
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(cipherText.trim()));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IllegalStateException("decrypt failed: " + e, e);
        }
    }

    private static SecretKeySpec key(String secretKey) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
