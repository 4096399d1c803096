/*
 * Provides AES-CBC helpers with PKCS5 padding that share one fixed IV. One checks that the cipher
 * can be set up and run, and the other decrypts Base64 input and returns Base64 output.
 */
package com.cyrovo.sso.crypto;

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
	 * The string has sixteen single-byte characters, so getBytes yields the 16-byte IV that
	 * AES-CBC needs. Both methods use this IV, so decryption only works on data encrypted with the
	 * same IV.
	 */
	private static String iv = "EXAMPLESOFT00000";
	
	public static void runAesSelfTest() throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		//AES Self test
		KeyGenerator keyGen = KeyGenerator.getInstance("AES");
		keyGen.init(128);
		SecretKey secretKey = keyGen.generateKey();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv.getBytes()));
		// The ciphertext is thrown away. The call only makes a missing algorithm or bad parameter
		// surface as an exception.
		cipher.doFinal("AES init".getBytes());
	}

	public static String decryptAes(String encryptedData, Key aesKey) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		byte[] bytes = Base64.getDecoder().decode(encryptedData);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv.getBytes()));
		byte[] decrypted = cipher.doFinal(bytes);
		// The plaintext comes back Base64-encoded, not as text, so callers must decode it again. A
		// wrong key usually fails in doFinal with BadPaddingException.
		return Base64.getEncoder().encodeToString(decrypted);
	}
	
}
