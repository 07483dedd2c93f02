/*
 * Stand-in for the maker's crypto library (com.norbevia.accman.jcam.crypto), which is not to be
 * had: the checked exception of the crypto calls.
 */
package com.norbevia.accman.jcam.crypto;

public class CAMCryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	public CAMCryptoException(String message) {
		super(message);
	}

	public CAMCryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
