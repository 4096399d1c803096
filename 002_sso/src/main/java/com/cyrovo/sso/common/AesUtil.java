/*
 * Generates 128-bit AES keys and encrypts bytes with AES/CBC/PKCS5Padding, returning Base64 text;
 * each cipher is set up with the IV from the iv field. selfTest performs one encryption with a
 * fresh key so that a missing algorithm or provider shows up early as an exception.
 */
package com.cyrovo.sso.common;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class AesUtil {
    /**
     * Its 16 ASCII characters give the 16 bytes that AES-CBC needs as an IV; a string of any other
     * byte length makes cipher.init throw InvalidAlgorithmParameterException.
     */
    private static String iv = "EXAMPLESOFT00000";

    public static void selfTest() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKey secretKey = generateAesKey();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv.getBytes()));
        cipher.doFinal("AES init".getBytes());
    }

    public static SecretKey generateAesKey() throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(128);
        return keyGenerator.generateKey();
    }

    public static String encryptAes(byte[] data, Key key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv.getBytes()));
        // PKCS5 padding always adds 1 to 16 bytes, so a 20-byte input becomes 32 bytes of
        // ciphertext and then 44 Base64 characters.
        byte[] encrypted = cipher.doFinal(data);
        return Base64.getEncoder().encodeToString(encrypted);
    }
}
