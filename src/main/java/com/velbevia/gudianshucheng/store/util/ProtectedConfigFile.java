/*
 * Stores the email and encrypted password in the "account" preferences file, together with the
 * generated key. save encrypts with a random 16-byte IV that is stored in front of the ciphertext.
 * getPassword splits the two apart again, and getKey creates the key on first use and reuses it
 * after that. clear wipes the whole file, key included, so the next save makes a new key.
 */
package com.velbevia.gudianshucheng.store.util;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * The saved account for the automatic log-in, in app-private preferences. The password is kept
 * AES-encrypted under a key made once for this installation.
 */
public class ProtectedConfigFile {
	private static final String PREFS_NAME = "account";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_SECRET = "secret";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	public static void save(String email, String password, Context context) {
		SharedPreferences sp = getPreferences(context);
		try {
			// A fresh IV for every save means the same password saved twice gives different stored
			// text.
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(sp), new IvParameterSpec(iv));
			// A null password throws here and is caught, so nothing is written. For "123456", the
			// padding brings the ciphertext to 16 bytes, data to 32 bytes and the Base64 text to
			// 44 characters.
			byte[] encrypted = cipher.doFinal(password.getBytes(CharsetUtil.UTF_8));
			byte[] data = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, data, 0, iv.length);
			System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
			// The email and password are committed in one edit, so they are always stored
			// together.
			sp.edit().putString(KEY_EMAIL, email)
					.putString(KEY_PASSWORD, Base64.encodeToString(data, Base64.NO_WRAP)).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void clear(Context context) {
		// Clearing also removes the key, so a password saved before clear could no longer be
		// decrypted, but it is removed at the same moment.
		getPreferences(context).edit().clear().commit();
	}

	/**
	 * Returns null when no account is saved.
	 */
	public static String getEmail(Context context) {
		return getPreferences(context).getString(KEY_EMAIL, null);
	}

	/**
	 * Returns null when no account is saved or the saved password can't be read.
	 */
	public static String getPassword(Context context) {
		SharedPreferences sp = getPreferences(context);
		String saved = sp.getString(KEY_PASSWORD, null);
		if (saved == null) {
			return null;
		}
		try {
			// Decoding is the reverse of save: bytes 0 to 15 are the IV and the rest is the
			// ciphertext. Data shorter than 16 bytes, a wrong key or bad padding throw and give
			// null.
			byte[] data = Base64.decode(saved, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getKey(sp), new IvParameterSpec(data, 0, 16));
			return new String(cipher.doFinal(data, 16, data.length - 16), CharsetUtil.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static SecretKeySpec getKey(SharedPreferences sp) throws GeneralSecurityException {
		String secret = sp.getString(KEY_SECRET, null);
		// The key is made only on the first call, 128-bit AES, and committed before it is used, so
		// every later call decodes the same key.
		if (secret == null) {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(128);
			secret = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
			sp.edit().putString(KEY_SECRET, secret).commit();
		}
		return new SecretKeySpec(Base64.decode(secret, Base64.NO_WRAP), "AES");
	}
}
