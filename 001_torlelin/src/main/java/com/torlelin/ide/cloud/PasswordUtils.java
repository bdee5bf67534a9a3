/*
 * Converts stored password strings to and from an encrypted form marked by PREFIX. Encryption uses
 * password-based PBEWithMD5AndDES with the class's fixed key text and salt and 20 iterations. The
 * cipher bytes are Base64-encoded and then written as upper-case hex. Both wrappers pass null and
 * empty input through, and they return the input unchanged when the cipher step throws.
 */
package com.torlelin.ide.cloud;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Hex;

public class PasswordUtils {
	final static String PREFIX = "ENCRYPT:\0";
	private final static String PASSWORD = "PASSWORD_PLACEHOLDER";
	private final static byte[] salt = new byte[] { (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00 };

	public static String decryptPassword(String password) {
		if (password == null) {
			return null;
		}
		if (password.isEmpty()) {
			return "";
		}
		// A value without PREFIX is returned as given, and so is a prefixed value whose decryption
		// throws; that error is only printed.
		if (password.startsWith(PREFIX)) {
			try {
				return decrypt(password.substring(PREFIX.length()), PASSWORD);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return password;
	}

	public static String encryptPassword(String password) {
		if (password == null) {
			return null;
		}
		if (password.isEmpty()) {
			return "";
		}

		try {
			String encrypted = encrypt(password, PASSWORD);
			return PREFIX + encrypted;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return password;
	}

	public static String decrypt(String ciphertext, String password)
			throws Exception {
		PBEParameterSpec ps = new PBEParameterSpec(salt, 20);
		SecretKeyFactory kf = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
		SecretKey k = kf
				.generateSecret(new PBEKeySpec(password.toCharArray()));
		Cipher decrypter = Cipher.getInstance("PBEWithMD5AndDES/CBC/PKCS5Padding");
		decrypter.init(Cipher.DECRYPT_MODE, k, ps);
		// Undoes encrypt's layers in reverse order: hex text to bytes, then Base64 decode, then
		// decrypt. Hex text of odd length or with non-hex characters throws here.
		byte[] dec = Base64.getDecoder().decode(Hex.decodeHex(ciphertext.toCharArray()));
		byte[] utf8 = decrypter.doFinal(dec);
		return new String(utf8, StandardCharsets.UTF_8);
	}

	public static String encrypt(String plaintext, String password)
			throws Exception {
		PBEParameterSpec ps = new PBEParameterSpec(salt, 20);
		SecretKeyFactory kf = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
		SecretKey k = kf
				.generateSecret(new PBEKeySpec(password.toCharArray()));
		Cipher encrypter = Cipher.getInstance("PBEWithMD5AndDES/CBC/PKCS5Padding");
		encrypter.init(Cipher.ENCRYPT_MODE, k, ps);
		byte[] utf8 = plaintext.getBytes(StandardCharsets.UTF_8);
		byte[] enc = encrypter.doFinal(utf8);
		// encodeHex with false gives upper-case digits, and decodeHex in decrypt accepts either
		// case.
		return new String(Hex.encodeHex(Base64.getEncoder().encode(enc), false));
	}

}
