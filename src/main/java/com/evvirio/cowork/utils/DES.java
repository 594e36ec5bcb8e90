/*
 * Encrypts text to lowercase hex and decrypts such hex back. A cipher is built anew for each call
 * from the key fixed in the constructor, so no cipher state is kept between calls.
 */
package com.evvirio.cowork.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES over the first 8 bytes of a key, with hexadecimal text for the stored value. A value that
 * cannot be decrypted gives "".
 */
public class DES {

	private static final String ALGORITHM = "DES/ECB/PKCS5Padding";
	private final byte[] mKey;

	public DES(String key) {
		// The key's bytes in the platform charset, cut or padded with zero bytes to the 8 that DES
		// takes.
		mKey = java.util.Arrays.copyOf(key.getBytes(), 8);
	}

	public String encrypt(String text) {
		try {
			// PKCS5 padding fills whole 8-byte blocks: 5 bytes of text give 8 bytes, and 8 bytes
			// give 16, which is 32 hex digits.
			byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : data) {
				// Two digits per byte, with the byte masked so that negative values are not
				// sign-extended.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public String decrypt(String text) {
		// Each byte takes two hex digits, so odd-length or empty input cannot be decoded.
		if (text == null || text.length() == 0 || text.length() % 2 != 0) {
			return "";
		}
		try {
			byte[] data = new byte[text.length() / 2];
			for (int i = 0; i < data.length; i++) {
				// A non-hex pair throws and ends in the "" below, as do a wrong key and bad
				// padding.
				data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
			}
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(mKey)));
		return cipher;
	}
}
