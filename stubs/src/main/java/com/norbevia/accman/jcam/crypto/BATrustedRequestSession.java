/*
 * Stand-in for the maker's crypto library (com.norbevia.accman.jcam.crypto): trust tokens for REST
 * calls between services, "<service id in URL-safe Base64>.<URL-safe Base64 HMAC of it>".
 */
package com.norbevia.accman.jcam.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

public class BATrustedRequestSession {

	private final SigningSession signer;

	BATrustedRequestSession(SigningSession signer) {
		this.signer = signer;
	}

	public String generateToken(String serviceId) throws CAMCryptoException {
		byte[] id = serviceId.getBytes(StandardCharsets.UTF_8);
		Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
		return encoder.encodeToString(id) + "." + encoder.encodeToString(signer.hmac(id));
	}

	/**
	 * The service id the token was made for; an exception when the token was not made with this
	 * installation's signing key.
	 */
	public String getServiceIDAndVerifyToken(String token) throws CAMCryptoException {
		int dot = (token == null) ? -1 : token.trim().indexOf('.');
		if (dot < 0) {
			throw new CAMCryptoException("The trust token is malformed");
		}
		try {
			Base64.Decoder decoder = Base64.getUrlDecoder();
			byte[] id = decoder.decode(token.trim().substring(0, dot));
			byte[] mac = decoder.decode(token.trim().substring(dot + 1));
			if (!MessageDigest.isEqual(mac, signer.hmac(id))) {
				throw new CAMCryptoException("The trust token is not valid");
			}
			return new String(id, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new CAMCryptoException("The trust token is malformed", e);
		}
	}
}
