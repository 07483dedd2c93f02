/*
 * Stand-in for the maker's crypto library (com.norbevia.accman.jcam.crypto.xml): a trust token
 * over data, for one passport or none, the Base64 HMAC of the passport id, a zero byte and the
 * data.
 */
package com.norbevia.accman.jcam.crypto.xml;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.SigningSession;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class GenericTrustedSession {

	private final SigningSession signer;

	public GenericTrustedSession(SigningSession signer) {
		this.signer = signer;
	}

	public byte[] createTrustToken(byte[] data) throws CAMCryptoException {
		return createTrustToken(data, null);
	}

	public byte[] createTrustToken(byte[] data, String passportId) throws CAMCryptoException {
		byte[] id = ((passportId == null) ? "" : passportId).getBytes(StandardCharsets.UTF_8);
		byte[] signed = new byte[id.length + 1 + data.length];
		System.arraycopy(id, 0, signed, 0, id.length);
		System.arraycopy(data, 0, signed, id.length + 1, data.length);
		return Base64.getEncoder().encode(signer.hmac(signed));
	}
}
