/*
 * Decrypts Base64 text with AES in CBC mode and PKCS5 padding, turning every failure into an
 * unchecked RuntimeException.
 */
package com.dratefen.ticabusstreaming.helpers;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class AESUtil {

	public static String decrypt(String outputString, SecretKey secret, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(iv));
			byte[] plainText = cipher.doFinal(Base64.decode(outputString));

			// The bytes are decoded with the platform default charset.
			return new String(plainText);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
