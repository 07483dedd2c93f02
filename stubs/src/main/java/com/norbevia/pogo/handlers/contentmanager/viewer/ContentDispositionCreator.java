/*
 * Stand-in for the dispatcher's (Pogo) viewer helper that builds a Content-Disposition header
 * value (RFC 6266: a plain filename for old clients and a UTF-8 filename* for the others).
 */
package com.norbevia.pogo.handlers.contentmanager.viewer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ContentDispositionCreator
{
	public enum DispositionType
	{
		inline, attachment
	}

	private final String name;
	private final DispositionType type;

	public ContentDispositionCreator(String contentType, String name, DispositionType type)
	{
		this.name = name;
		this.type = type;
	}

	/**
	 * The same value serves every user agent and content type.
	 */
	public String createContentDisposition(String userAgent)
	{
		StringBuilder value = new StringBuilder(type.name());
		if (name != null)
		{
			StringBuilder ascii = new StringBuilder();
			for (char c : name.toCharArray())
				ascii.append((c >= 0x20 && c < 0x7f && c != '"' && c != '\\') ? c : '_');
			value.append("; filename=\"").append(ascii).append('"');
			try
			{
				value.append("; filename*=UTF-8''").append(URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
			}
			catch (UnsupportedEncodingException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return value.toString();
	}
}
