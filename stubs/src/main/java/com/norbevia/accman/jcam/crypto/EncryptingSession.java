/*
 * Stand-in for the maker's crypto library (com.norbevia.accman.jcam.crypto): encrypts and
 * decrypts data with the installation's encryption key, AES-256 in GCM mode. The ciphertext is a
 * version byte, the 12-byte IV and the encrypted data with its tag.
 */
package com.norbevia.accman.jcam.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class EncryptingSession {

	private static final byte VERSION = 1;
	private static final int IV_LENGTH = 12;
	private static final SecureRandom random = new SecureRandom();

	private final SecretKey key;

	EncryptingSession(SecretKey key) {
		this.key = key;
	}

	public byte[] encryptData(byte[] clearText) throws CAMCryptoException {
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(clearText);
			byte[] result = new byte[1 + IV_LENGTH + sealed.length];
			result[0] = VERSION;
			System.arraycopy(iv, 0, result, 1, IV_LENGTH);
			System.arraycopy(sealed, 0, result, 1 + IV_LENGTH, sealed.length);
			return result;
		} catch (GeneralSecurityException e) {
			throw new CAMCryptoException("The data cannot be encrypted", e);
		}
	}

	public byte[] decryptData(byte[] cipherText) throws CAMCryptoException {
		if (cipherText == null || cipherText.length < 1 + IV_LENGTH + 16 || cipherText[0] != VERSION) {
			throw new CAMCryptoException("The data is not encrypted by this installation's crypto library");
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, cipherText, 1, IV_LENGTH));
			return cipher.doFinal(cipherText, 1 + IV_LENGTH, cipherText.length - 1 - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			throw new CAMCryptoException("The data cannot be decrypted with this installation's key", e);
		}
	}
}
