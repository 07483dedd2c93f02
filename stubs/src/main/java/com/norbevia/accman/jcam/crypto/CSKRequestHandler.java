/*
 * Stand-in for the maker's crypto library (com.norbevia.accman.jcam.crypto): hands the common
 * symmetric key to a trusted service, encrypted with the installation's encryption key, in Base64.
 */
package com.norbevia.accman.jcam.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.SecretKey;

public class CSKRequestHandler {

	private final SecretKey csk;
	private final EncryptingSession session;

	CSKRequestHandler(SecretKey csk, EncryptingSession session) {
		this.csk = csk;
		this.session = session;
	}

	/**
	 * The request is the trusted value of the caller's CAMProtect section (a Base64 HMAC).
	 */
	public byte[] handleCSKRequest(byte[] request) throws CAMCryptoException {
		try {
			if (request == null || Base64.getDecoder().decode(new String(request, StandardCharsets.US_ASCII).trim()).length != 32) {
				throw new CAMCryptoException("The request for the common symmetric key carries no trusted value");
			}
		} catch (IllegalArgumentException e) {
			throw new CAMCryptoException("The request for the common symmetric key carries no trusted value", e);
		}
		return Base64.getEncoder().encode(session.encryptData(csk.getEncoded()));
	}
}
