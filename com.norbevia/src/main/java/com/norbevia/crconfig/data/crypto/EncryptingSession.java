/*
 * Delegates encryption and decryption to a library session when present, otherwise returns input
 * unchanged. Encoding follows the same switch: Base64 with a session, plain byte-to-string
 * conversion without.
 */
package com.norbevia.crconfig.data.crypto;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.cclcfgapi.base64;

public class EncryptingSession implements IEncryptingSession
{
	com.norbevia.accman.jcam.crypto.EncryptingSession m_es;

	public EncryptingSession(com.norbevia.accman.jcam.crypto.EncryptingSession es)
	{
		m_es = es;
	}
	
	@Override
	public byte[] encryptData(byte[] cleartext) throws CAMCryptoException 
	{
		if (m_es != null)
			return m_es.encryptData(cleartext);	
		return cleartext;
	}

	@Override
	public byte[] decryptData(byte[] ciphertext) throws CAMCryptoException 
	{
		if (m_es != null)
			return m_es.decryptData(ciphertext);	
		return ciphertext;
	}
	
	@Override
	public String encode(byte[] buf)
	{
		// Base64 is used only when real encryption is active, since ciphertext bytes need not form
		// valid text.
		if (m_es != null)
			return base64.encode(0, buf);
		// new String uses the platform default charset, as getBytes does in decode, so the pair
		// round-trips only for text in that charset.
		return new String(buf);
	
	}

	@Override
	public byte[] decode(String str)
	{		
		if (m_es != null)
			return base64.decode(0, str);	
		return str.getBytes();
	}	
}
