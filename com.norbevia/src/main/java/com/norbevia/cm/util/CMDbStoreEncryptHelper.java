package com.norbevia.cm.util;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.EncryptingSession;
import com.norbevia.cm.multipart.Base64;
import com.norbevia.cm.server.CMServlet;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * A DbStore-centric Encryption/Decryption helper class. It is intended to be
 * used as a helper class for all CMDbStore* classes. If no encrypting session
 * is available then a noop pass through encryption occurs.
 */
public class CMDbStoreEncryptHelper
{
	/**
	 * Null means no factory is configured, and encrypt and decrypt then return their input
	 * unchanged.
	 */
	protected EncryptingSession es_;

	public CMDbStoreEncryptHelper()
	{
		es_ = null;
		try
		{
			if (CMServlet.CAMFactory_ != null)
			{
				es_ = CMServlet.CAMFactory_.createEncryptingSession();
			}
		}
		catch (Throwable t)
		{
			// A configured factory that cannot create a session must not fall back to plain text.
			throw new IllegalStateException("Encrypting session could not be created", t);
		}
	}

	/**
	 * Encrypts a string and returns it Base64 encoded.
	 * 
	 * @param data
	 * @return Encrypted String
	 * @throws UnsupportedEncodingException
	 * @throws CAMCryptoException
	 */
	public String encrypt(String data) throws UnsupportedEncodingException, CAMCryptoException
	{

		if (es_ == null || data == null)
		{
			// Pass-through mode when no encrypting session is available.
			return data;
		}

		// The text is encoded as UTF-8 before encryption, and decrypt turns the bytes back with
		// UTF-8, so a round trip keeps non-ASCII characters.
		return Base64.encode(es_.encryptData(data.getBytes("UTF-8")));
	}

	/**
	 * Decrypts a Base64 encoded encrypted string.
	 * 
	 * @param data
	 * @return Decrypted String
	 * @throws CAMCryptoException
	 */
	public String decrypt(String data) throws CAMCryptoException
	{

		if (es_ == null || data == null)
		{
			// Pass-through mode when no encrypting session is available.
			return data;
		}

		// The input must be Base64 text produced by encrypt.
		return new String(es_.decryptData(Base64.decode(data)), StandardCharsets.UTF_8);
	}
}
