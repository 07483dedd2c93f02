/*
 * Stand-in for the maker's crypto library (com.norbevia.accman.jcam.crypto): encrypts temporary
 * files with a key made for this session only, since they do not outlive the process.
 */
package com.norbevia.accman.jcam.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class TmpCipherStreamSession extends CipherStreamSession {

	private final byte[] salt = new byte[SALT_LENGTH];
	private final SecretKey key;

	TmpCipherStreamSession() throws CAMCryptoException {
		try {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256);
			key = generator.generateKey();
		} catch (GeneralSecurityException e) {
			throw new CAMCryptoException("No key for temporary files can be made", e);
		}
	}

	byte[] salt() {
		return salt;
	}

	SecretKey key(byte[] streamSalt) {
		return key;
	}
}
