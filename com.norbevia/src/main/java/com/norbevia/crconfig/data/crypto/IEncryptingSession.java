package com.norbevia.crconfig.data.crypto;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;

/**
 * Encrypts the values of encrypted parameters; encode/decode turn the cipher bytes into the text
 * stored in the configuration and back.
 */
public interface IEncryptingSession
{
	public byte[] encryptData(byte[] cleartext) throws CAMCryptoException;
	public byte[] decryptData(byte[] ciphertext) throws CAMCryptoException;
	/**
	 * encode and decode are inverses: the stored text is decoded back to the bytes decryptData
	 * expects.
	 */
	public String encode(byte[] buf);
	public byte[] decode(String str);
}
