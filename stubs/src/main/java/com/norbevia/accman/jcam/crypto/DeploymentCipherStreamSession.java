/*
 * Stand-in for the maker's crypto library (com.norbevia.accman.jcam.crypto): encrypts deployment
 * archive entries with a key derived (PBKDF2) from the archive password. The session is made from
 * the password encrypted by EncryptingSession, in Base64.
 */
package com.norbevia.accman.jcam.crypto;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class DeploymentCipherStreamSession extends CipherStreamSession {

	private final char[] password;
	private final byte[] salt = new byte[SALT_LENGTH];
	private final Map<String, SecretKey> keys = new HashMap<String, SecretKey>();

	DeploymentCipherStreamSession(byte[] encryptedPassword, EncryptingSession session) throws CAMCryptoException {
		byte[] clear;
		try {
			clear = session.decryptData(Base64.getMimeDecoder().decode(encryptedPassword));
		} catch (IllegalArgumentException e) {
			throw new CAMCryptoException("The archive password is not Base64", e);
		}
		CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(clear));
		password = Arrays.copyOf(chars.array(), chars.limit());
		random.nextBytes(salt);
	}

	byte[] salt() {
		return salt;
	}

	synchronized SecretKey key(byte[] streamSalt) throws CAMCryptoException {
		String id = Base64.getEncoder().encodeToString(streamSalt);
		SecretKey key = keys.get(id);
		if (key == null) {
			try {
				SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
				byte[] bytes = factory.generateSecret(new PBEKeySpec(password, streamSalt, 20000, 256)).getEncoded();
				key = new SecretKeySpec(bytes, "AES");
				keys.put(id, key);
			} catch (GeneralSecurityException e) {
				throw new CAMCryptoException("No key can be derived from the archive password", e);
			}
		}
		return key;
	}
}
