package com.norbevia.cm.repositoryPluginAPI;

import com.norbevia.cmutils.http.HttpClientFactory;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;

/**
 * The implementation of the IRepositoryHttpClientFactory, delegating to an {@link HttpClientFactory}.
 *
 */
public class RepositoryHttpClientFactory implements IRepositoryHttpClientFactory 
{
	/**
	 * Every client comes from this factory. A null factory passed to the constructor only fails
	 * later, when createHttpClient is called.
	 */
	private HttpClientFactory factory;

	public RepositoryHttpClientFactory(HttpClientFactory factory)
	{
		this.factory = factory;		
	}

	/**
	 * Obtains an <code>HttpClient</code> for the given host and port from the underlying factory,
	 * wrapping any I/O failure in a {@link RepositoryException}.
    */
    @Override
    public final HttpClient createHttpClient(String host, int port, boolean secure) throws RepositoryException 
    {
		try
		{
			// The method is final, so subclasses cannot change this delegation. Only IOException
			// is converted, and its message and cause are kept.
			return factory.getHttpClient(host, port, secure);
		}
		catch(IOException e)
		{
			throw new RepositoryException(e.getMessage(), e);
		}
    }
}
