/*
 * Stand-in for the maker's crypto library (com.norbevia.accman.jcam.crypto): sets up the
 * installation's keys, making those whose key stores are missing (the configuration tool moves the
 * old ones aside before it regenerates them).
 */
package com.norbevia.accman.jcam.crypto;

public class ConfiguringSession {

	ConfiguringSession() {
	}

	public void configure() throws CAMCryptoException {
		CryptoKeys.forget();
		CryptoKeys.encryptionKey();
		CryptoKeys.signingKey();
		CryptoKeys.commonSymmetricKey();
	}

	/**
	 * The feedback is the configuration tool's ICnfgFeedback, taken as Object because this library
	 * cannot depend on the tool; failures are reported by the exception.
	 */
	public boolean configure(Object feedback) throws CAMCryptoException {
		configure();
		return true;
	}
}
