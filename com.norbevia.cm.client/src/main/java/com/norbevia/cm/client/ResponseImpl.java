package com.norbevia.cm.client;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Response that writes to the servlet response of the request being served.
 */
public class ResponseImpl implements Response
{
	private final HttpServletResponse response;

	public ResponseImpl(HttpServletResponse response)
	{
		this.response = response;
	}

	public OutputStream getOutputStream() throws IOException
	{
		return response.getOutputStream();
	}

	public void setHeader(String headerName, String headerVal)
	{
		// Per the servlet API, headers set after the response is committed are ignored.
		response.setHeader(headerName, headerVal);
	}
}
