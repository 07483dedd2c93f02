/*
 * Stand-in for the maker's crypto library (com.norbevia.accman.jcam.crypto.misc): Base64 of
 * encrypted data.
 */
package com.norbevia.accman.jcam.crypto.misc;

import java.util.Base64;

public class CryptoWrapper {

	public static byte[] encodeBase64(byte[] data) {
		return Base64.getEncoder().encode(data);
	}
}
