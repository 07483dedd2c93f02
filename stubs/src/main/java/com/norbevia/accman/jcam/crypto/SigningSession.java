/*
 * Stand-in for the maker's crypto library (com.norbevia.accman.jcam.crypto): HMAC-SHA256 with the
 * installation's signing key.
 */
package com.norbevia.accman.jcam.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

public class SigningSession {

	private final SecretKey key;

	SigningSession(SecretKey key) {
		this.key = key;
	}

	public byte[] hmac(byte[] data) throws CAMCryptoException {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(key);
			return mac.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new CAMCryptoException("The data cannot be signed", e);
		}
	}
}
