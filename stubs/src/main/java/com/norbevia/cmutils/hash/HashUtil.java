/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.hash): hashes a string to the
 * lower-case hex digest of its UTF-8 bytes.
 */
package com.norbevia.cmutils.hash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil
{
	private final HashProviders provider;

	/**
	 * Uses MD5.
	 */
	public HashUtil()
	{
		this(HashProviders.MD5);
	}

	public HashUtil(HashProviders provider)
	{
		this.provider = provider;
	}

	public String hash(String value)
	{
		MessageDigest digest;
		try
		{
			digest = MessageDigest.getInstance(provider.algorithm);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
		byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		return hex.toString();
	}
}
