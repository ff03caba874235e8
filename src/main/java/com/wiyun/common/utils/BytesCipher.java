/*
 * Encrypts or decrypts a whole array in one call with AES/ECB/PKCS5Padding; a key of bad length or
 * bad padding on decryption surfaces as IllegalArgumentException.
 */
package com.wiyun.common.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A symmetric cipher over bytes (AES) with a 16-byte key.
 */
public class BytesCipher {
	public byte[] encrypt(byte[] data, byte[] key) {
		return run(Cipher.ENCRYPT_MODE, data, key);
	}

	public byte[] decrypt(byte[] data, byte[] key) {
		return run(Cipher.DECRYPT_MODE, data, key);
	}

	private byte[] run(int mode, byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
