/*
 * Adapts a shared HttpClientFactory to the repository plugin interface, turning an IOException
 * from client creation into a RepositoryException.
 */
package com.norbevia.cm.externalRepository;

import com.norbevia.cm.repositoryPluginAPI.IRepositoryHttpClientFactory;
import com.norbevia.cm.repositoryPluginAPI.RepositoryException;
import com.norbevia.cmutils.http.HttpClientFactory;
import com.norbevia.cmutils.http.HttpClientFactoryProvider;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;

public class RepositoryHttpClientFactory implements IRepositoryHttpClientFactory
{
	private HttpClientFactory factory;

	public RepositoryHttpClientFactory()
	{
		this(HttpClientFactoryProvider.getInstance());
	}
	
	public RepositoryHttpClientFactory(HttpClientFactory camFactory)
	{
		this.factory = camFactory;
	}
	
	/**
	 * Because the method is synchronized, client creation is serialized per instance.
	 */
	public synchronized HttpClient createHttpClient(String host, int port, boolean secure)
		throws RepositoryException
	{
		try
		{
			return factory.getHttpClient(host, port, secure);
		}
		catch (IOException e)
		{
			throw new RepositoryException(e);
		}
	}

	/**
	 * Each call returns a new instance backed by the provider's factory.
	 */
	static RepositoryHttpClientFactory getInstance() {
     return new RepositoryHttpClientFactory();
    }
}
