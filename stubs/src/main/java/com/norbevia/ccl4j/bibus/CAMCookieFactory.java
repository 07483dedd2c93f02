/*
 * Stand-in for the maker's reader of cam_passport cookie values.
 */
package com.norbevia.ccl4j.bibus;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class CAMCookieFactory
{
	private CAMCookieFactory()
	{
	}

	public static CAMCookie createCAMCookie(String cookieValue)
	{
		try
		{
			return new CAMCookie(URLDecoder.decode(cookieValue, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
