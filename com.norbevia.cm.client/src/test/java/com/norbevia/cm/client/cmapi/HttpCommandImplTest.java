/*
 * Starts a JDK HTTP server on the loopback address and checks that HttpCommandImpl, pointed at it,
 * gives back a response body of several lines byte for byte, with both its bare \n and its \r\n
 * line terminators kept.
 */
package com.norbevia.cm.client.cmapi;

import static org.junit.Assert.assertEquals;

import com.norbevia.cmutils.http.HttpClientFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

public class HttpCommandImplTest
{
	@Test
	public void aResponseBodyOfSeveralLinesKeepsItsLineTerminators() throws Exception
	{
		final byte[] body = "first line\nsecond line\r\nthird line".getBytes("UTF-8");
		// Port 0 lets the system pick a free port, which is read back from getAddress when the
		// base URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/p2pd/body", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		try
		{
			String baseUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/p2pd";
			HttpCommandImpl command = new HttpCommandImpl(new HttpClientFactory().getHttpMethodFactory(baseUrl), "/body");

			assertEquals(200, command.execute());
			assertEquals("first line\nsecond line\r\nthird line", command.getResponseBody());
		}
		finally
		{
			// Stopping with no delay, inside finally, frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
