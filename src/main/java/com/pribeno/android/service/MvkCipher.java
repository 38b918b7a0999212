package com.pribeno.android.service;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto of the MVK keys. An unlock key is a random printable string, AES encrypted with a key
 * derived from the sync password and salt and stored as Base64 of IV || ciphertext. The service
 * returns it RSA encrypted with the session's public key.
 */
public class MvkCipher {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String PRINTABLE =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static final int PASSWORD_LENGTH = 16;
	private static final int UNLOCK_KEY_LENGTH = 32;
	private static final int IV_LENGTH = 16;
	private static final int KEY_ITERATIONS = 1000;
	private static final int KEY_BITS = 128;
	private static final int RSA_BITS = 2048;

	public static String createPassword() {
		return createPrintableString(PASSWORD_LENGTH);
	}

	public static byte[] createPasswordSalt(int length) {
		byte[] salt = new byte[length];
		RANDOM.nextBytes(salt);
		return salt;
	}

	/**
	 * Each of the count keys is a fresh random key, encrypted on its own with a fresh IV.
	 */
	public static String[] generateUnlockKeys(String password, byte[] salt, int count) throws GeneralSecurityException {
		SecretKey key = deriveKey(password, salt);
		String[] result = new String[count];
		for (int i = 0; i < count; i++) {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(createPrintableString(UNLOCK_KEY_LENGTH).getBytes(UTF8));

			byte[] data = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, data, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
			result[i] = Base64.encodeToString(data, Base64.DEFAULT);
		}
		return result;
	}

	/**
	 * Reverses one key of generateUnlockKeys; data is the Base64-decoded IV || ciphertext.
	 */
	public static byte[] passwordDecryptData(byte[] data, String password, byte[] salt) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt), new IvParameterSpec(data, 0, IV_LENGTH));
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}

	public static KeyPair generateRSAKeyPair() throws MvkServiceException {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(RSA_BITS, RANDOM);
			return generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new MvkServiceException("Could not create the session key pair.", e);
		}
	}

	/**
	 * The unlock key field is Base64 of the RSA encrypted UTF-8 bytes of the stored key.
	 */
	public static String decryptUnlockKey(PrivateKey privateKey, String unlockKey) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		return new String(cipher.doFinal(Base64.decode(unlockKey, Base64.DEFAULT)), UTF8);
	}

	private static SecretKey deriveKey(String password, byte[] salt) throws GeneralSecurityException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, KEY_ITERATIONS, KEY_BITS);
		return new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
	}

	private static String createPrintableString(int length) {
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			builder.append(PRINTABLE.charAt(RANDOM.nextInt(PRINTABLE.length())));
		}
		return builder.toString();
	}
}
