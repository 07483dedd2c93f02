package com.norbevia.cm.client;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;

/**
 * The Commons HTTP package as well as the servlet package are used to handle
 * get the requests from the servlet and redirect to a result which can also be 
 * written in the response of the servlet.
 */
public class SimpleSOAPPipe extends AbstractSOAPPipe
{

	public SimpleSOAPPipe(String url, 
			HttpServletRequest request, 
			HttpServletResponse response,
			HttpClient httpClient) throws IOException {
		super(url, request, response, httpClient);
	}
	
	@Override
	public void start()
	{
		HttpMethod method = null;
		try
		{	
			method = this.getHTTPMethod();
			// The output stream is obtained before the request runs.
			OutputStream os = super.getResponse().getOutputStream();
			// The whole upstream body is buffered in memory before anything is written.
			byte[] responseBytes = this.executeRequest(method);
			// Status and headers are set before the body is written, since once the response is
			// committed they cannot change.
			this.setResponseHeaders(method);
			this.writeResponse(os, responseBytes);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		finally {
			if ( null != method ) {
				method.releaseConnection();
			}
		}
	}

	private void writeResponse(OutputStream os, byte[] bytes)
			throws IOException
	{
		// A null body still flushes, committing the status and headers.
		if (bytes != null ) {
			os.write(bytes);
		}
		os.flush();
	}

	private byte[] executeRequest(HttpMethod post) throws IOException, HttpException
	{
		int responseCode = this.getHttpClient().executeMethod(post);
		byte[] responseBytes = post.getResponseBody();
		this.getResponse().setStatus(responseCode);
		return responseBytes;
	}
	
}
