package com.norbevia.cm.repositoryPluginAPI;

import org.apache.commons.httpclient.HttpClient;

/**
 * A factory supplying <code>HttpClient</code> objects to plugins.
 *
 */
public interface IRepositoryHttpClientFactory extends IRepositoryUserAgentFactory {
	/**
	 * Creates an <code>HttpClient</code> for the given host and port.
	 */
	public HttpClient createHttpClient(String host, int port, boolean secure) throws RepositoryException;    
}
