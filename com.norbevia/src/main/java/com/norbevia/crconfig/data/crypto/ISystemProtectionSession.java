package com.norbevia.crconfig.data.crypto;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;

/**
 * Protects system data (such as the system password) with the system key.
 */
public interface ISystemProtectionSession
{
	/**
	 * Same shape as IEncryptingSession, applied to system data under the system key.
	 */
	public byte[] encryptData(byte[] cleartext) throws CAMCryptoException;
	public byte[] decryptData(byte[] ciphertext) throws CAMCryptoException;
	public String encode(byte[] buf);
	public byte[] decode(String str);
}
