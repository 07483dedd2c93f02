package com.norbevia.crconfig.data.crypto;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.crconfig.ICnfgFeedback;

/**
 * Sets up the cryptographic keys the configuration names, creating them when they are missing.
 */
public interface IConfiguringSession
{
	/**
	 * The second form also takes a feedback object and returns a boolean. Both report errors as
	 * CAMCryptoException.
	 */
	public void configure() throws CAMCryptoException;
	public boolean configure(ICnfgFeedback feedback) throws CAMCryptoException;
}
