/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.http): gives the process-wide
 * HttpClientFactory.
 */
package com.norbevia.cmutils.http;

public class HttpClientFactoryProvider
{
	private static final HttpClientFactory instance = new HttpClientFactory();

	public static HttpClientFactory getInstance()
	{
		return instance;
	}
}
