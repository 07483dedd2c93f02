/*
 * Mirrors the encrypting session for system protection, delegating to a library session when
 * present and passing bytes through otherwise. Encoding also switches with it: Base64 when a
 * session exists, default-charset string conversion when not.
 */
package com.norbevia.crconfig.data.crypto;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.cclcfgapi.base64;

public class SystemProtectionSession implements ISystemProtectionSession
{
	com.norbevia.accman.jcam.crypto.SystemProtectionSession m_sps;

	public SystemProtectionSession(com.norbevia.accman.jcam.crypto.SystemProtectionSession sps)
	{
		m_sps = sps;
	}
	
	@Override
	public byte[] encryptData(byte[] cleartext) throws CAMCryptoException 
	{
		if (m_sps != null)
			return m_sps.encryptData(cleartext);	
		return cleartext;
	}

	@Override
	public byte[] decryptData(byte[] ciphertext) throws CAMCryptoException 
	{
		if (m_sps != null)
			return m_sps.decryptData(ciphertext);	
		return ciphertext;
	}
	
	@Override
	public String encode(byte[] buf)
	{
		// With a session the bytes are ciphertext, so Base64 turns them into safe text.
		if (m_sps != null)
			return base64.encode(0, buf);
		// Without a session the bytes are cleartext, and decode's getBytes reverses this
		// conversion in the same default charset.
		return new String(buf);
	
	}

	@Override
	public byte[] decode(String str)
	{		
		if (m_sps != null)
			return base64.decode(0, str);	
		return str.getBytes();
	}	
}
