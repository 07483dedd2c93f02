/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.http): hands out commons-httpclient
 * 3 clients that share one thread-safe connection manager.
 */
package com.norbevia.cmutils.http;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;

public class HttpClientFactory
{
	private final MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();

	/**
	 * A client whose requests go to the given host and port, over https when secure.
	 */
	public HttpClient getHttpClient(String host, int port, boolean secure) throws IOException
	{
		HttpClient client = new HttpClient(connectionManager);
		client.getHostConfiguration().setHost(host, port, secure ? "https" : "http");
		return client;
	}

	/**
	 * A factory of requests to the server at the base URL (for example http://host:9300/p2pd).
	 */
	public HttpMethodFactory getHttpMethodFactory(final String baseUrl) throws IOException
	{
		final HttpClient client = new HttpClient(connectionManager);
		final String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
		return new HttpMethodFactory()
		{
			public HttpMethod get(String uri)
			{
				if (uri.indexOf("://") > 0)
					return new GetMethod(uri);
				return new GetMethod(base + (uri.startsWith("/") ? uri : "/" + uri));
			}

			public int execute(HttpMethod method) throws IOException
			{
				return client.executeMethod(method);
			}
		};
	}
}
