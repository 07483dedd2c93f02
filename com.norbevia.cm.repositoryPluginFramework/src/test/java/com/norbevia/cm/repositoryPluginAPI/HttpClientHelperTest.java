/*
 * Checks that setMethodPath splits an absolute URI with no port into the method's path and query
 * string when the client is set to that host on port 80.
 */
package com.norbevia.cm.repositoryPluginAPI;

import static org.junit.Assert.assertEquals;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.Test;

public class HttpClientHelperTest
{
	@Test
	public void anAbsoluteUriWithoutAPortUsesTheClientOnTheDefaultPort() throws Exception
	{
		HttpClient client = new HttpClient();
		client.getHostConfiguration().setHost("repository.example", 80, "http");
		GetMethod method = new GetMethod();

		HttpClientHelper.setMethodPath(client, method, new URI("http://repository.example/docs/1?v=2", false));

		assertEquals("/docs/1", method.getPath());
		assertEquals("v=2", method.getQueryString());
	}
}
