/*
 * Stand-in for the dispatcher's SOAP entry, /servlet/dispatch (the internal and external dispatcher
 * URL of the configuration): as the dispatcher does for each request it passes on to the content
 * manager, it runs the client's StreamingSOAPPipe from the request to the content manager's URL,
 * which copies the reply's status, headers and body back.
 */
package com.norbevia.p2pd;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;

import com.norbevia.cm.client.StreamingSOAPPipe;

public class DispatchServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	private final String contentManager;

	/**
	 * @param contentManager the URL of the content manager's servlet
	 */
	public DispatchServlet(String contentManager)
	{
		this.contentManager = contentManager;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// a connection of its own for each request, closed when the pipe releases it
		new StreamingSOAPPipe(contentManager, request, response, new HttpClient(new SimpleHttpConnectionManager(true))).start();
	}
}
