/*
 * Stand-in for the maker's crypto library (com.norbevia.accman.jcam.crypto): encrypts and
 * decrypts system data with the installation's common symmetric key (same format as
 * EncryptingSession).
 */
package com.norbevia.accman.jcam.crypto;

import javax.crypto.SecretKey;

public class SystemProtectionSession extends EncryptingSession {

	SystemProtectionSession(SecretKey key) {
		super(key);
	}
}
