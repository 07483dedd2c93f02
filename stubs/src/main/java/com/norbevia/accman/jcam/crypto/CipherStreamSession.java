/*
 * Stand-in for the maker's crypto library (com.norbevia.accman.jcam.crypto): the common part of
 * the stream cipher sessions, AES in CTR mode behind a header of the key's salt and a random IV.
 */
package com.norbevia.accman.jcam.crypto;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

abstract class CipherStreamSession {

	static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 16;
	static final SecureRandom random = new SecureRandom();

	/**
	 * The salt written ahead of each stream (the key it stands for is given by key(salt)).
	 */
	abstract byte[] salt();

	abstract SecretKey key(byte[] salt) throws CAMCryptoException;

	public OutputStream createEncryptingOutputStream(OutputStream out) throws CAMCryptoException {
		byte[] salt = salt();
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		try {
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key(salt), new IvParameterSpec(iv));
			out.write(salt);
			out.write(iv);
			return new CipherOutputStream(out, cipher);
		} catch (GeneralSecurityException e) {
			throw new CAMCryptoException("The stream cannot be encrypted", e);
		} catch (IOException e) {
			throw new CAMCryptoException("The stream cannot be encrypted", e);
		}
	}

	public InputStream createDecryptingInputStream(InputStream in) throws CAMCryptoException {
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[IV_LENGTH];
		try {
			DataInputStream header = new DataInputStream(in);
			header.readFully(salt);
			header.readFully(iv);
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key(salt), new IvParameterSpec(iv));
			return new CipherInputStream(in, cipher);
		} catch (GeneralSecurityException e) {
			throw new CAMCryptoException("The stream cannot be decrypted", e);
		} catch (IOException e) {
			throw new CAMCryptoException("The stream has no cipher header", e);
		}
	}
}
