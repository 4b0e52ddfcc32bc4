/*
 * encrypt and decrypt both fetch the key through getKey, so ciphertext can only be read back while
 * the same stored key exists; clearing the preference file makes a new key. md5 and getRandom
 * stand apart, and a failure in any method comes out as a RuntimeException.
 */
package com.cyrerix.SugarDrone.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.cyrerix.SugarDrone.SocratesApp;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts values kept in the database (the user's externalId) with AES under a key made on first
 * use and kept in the app's private preferences. Text in, Base64 text out; null stays null.
 */
public class Crypto {
	private static final String PREFS = "crypto";
	private static final String KEY = "key";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	/**
	 * synchronized so two first calls cannot each make and save a different key; the 16 random
	 * bytes are kept as 24 Base64 characters and decoded back on every call.
	 */
	private static synchronized SecretKeySpec getKey() {
		SharedPreferences prefs = SocratesApp.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String key = prefs.getString(KEY, null);
		if (key == null) {
			byte[] bytes = new byte[16];
			new SecureRandom().nextBytes(bytes);
			key = Base64.encodeToString(bytes, Base64.NO_WRAP);
			prefs.edit().putString(KEY, key).commit();
		}
		return new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
	}

	public static String encrypt(String plainText) {
		if (plainText == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));
			// The output is the 16-byte IV followed by the ciphertext; e.g. 5 UTF-8 bytes pad to
			// one 16-byte block, giving 32 bytes and 44 Base64 characters.
			byte[] out = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String decrypt(String cipherText) {
		if (cipherText == null) {
			return null;
		}
		try {
			byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// The first 16 decoded bytes are the IV that encrypt prepended; input shorter than 16
			// bytes throws and becomes a RuntimeException.
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(in, 0, IV_LENGTH));
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 32 lower-case hex digits.
	 */
	public static String md5(String value) {
		try {
			StringBuilder hex = new StringBuilder();
			// Each digest byte becomes two hex digits; %02x keeps leading zeros and prints a
			// negative byte such as -1 as "ff". A null value throws inside the try.
			for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String getRandom() {
		return UUID.randomUUID().toString();
	}
}
