/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.url): URL encoding for the
 * dispatcher-side client (the server uses its own com.norbevia.cm.util.CMURLEncoder).
 */
package com.norbevia.cmutils.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CMURLEncoder
{
	private CMURLEncoder()
	{
	}

	/**
	 * application/x-www-form-urlencoded form of the string in UTF-8.
	 */
	public static String encode(String s)
	{
		try
		{
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
