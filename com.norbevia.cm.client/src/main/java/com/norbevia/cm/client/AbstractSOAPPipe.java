package com.norbevia.cm.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;

/**
 * Implement all of the things for handling the request from the servlet and
 * construct the HTTP POST method object from that request
 */
public abstract class AbstractSOAPPipe implements ClientServicePipe
{

	private String url;
	
	private InputStream in;
	
	private HttpServletResponse response;
	
	private HttpServletRequest request;
	
	/**
	 * Header names are stored lower-case; propogateHeader lower-cases the incoming name before the
	 * lookup, so matching is case-insensitive.
	 */
	private static Set<String> ignoreHeader = new HashSet<String>();
	
	static {
		// Transfer-encoding is not copied because the outgoing body is re-framed by the HTTP
		// client, and a copied chunked header would misdescribe it.
		ignoreHeader.add("transfer-encoding");
	}
	
	private HttpClient httpClient;
	
	
	/**
	 * Constructor takes the HTTP client, request and response as well.
	 * @param url
	 * @param request
	 * @param response
	 */
	public AbstractSOAPPipe(String url, 
			HttpServletRequest request, 
			HttpServletResponse response,
			HttpClient httpClient) throws IOException
	{
		this.url = url;
		this.request = request;
		this.response = response;
		// The request body stream is taken once here; the entity built in getHTTPMethod reads it,
		// so only one POST per pipe can carry the body.
		this.in = request.getInputStream();
		this.httpClient = httpClient;
	}

	/**
	 * Sets the response headers on the servlet
	 * @param method
	 */
	protected void setResponseHeaders(HttpMethod method) {
		// Uses addHeader, so a header repeated in the upstream response is repeated to the servlet
		// client rather than overwritten.
		Header[] headers = method.getResponseHeaders();
		for (Header vHeader: headers)
		{
			response.addHeader(vHeader.getName(), vHeader.getValue());
		}
	}

	/**
	 * Take in the request coming from the servlet and
	 * return a HTTP POST object that commons HTTP can handle.
	 * @return HttpMethod
	 */
	protected HttpMethod getHTTPMethod() {
		PostMethod post = null;
		post = new PostMethod(this.url);
		// Streams the servlet body straight to the POST without buffering, keeping the caller's
		// content type.
		RequestEntity entity = new InputStreamRequestEntity(in, request.getContentType());
		post.setRequestEntity(entity);
		setRequestHeaderData(post);
		return post;
	}
	
	private void setRequestHeaderData(PostMethod post) {
		Enumeration<String> headerNames = this.request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement();
			if (propogateHeader(headerName)) {
				// setRequestHeader replaces by name, so only one value per header name reaches the
				// POST.
				post.setRequestHeader(headerName, this.request.getHeader(headerName));
			}
		}
	}

	private boolean propogateHeader(String headerName) {
		return !ignoreHeader.contains(headerName.toLowerCase());
	}

	/**
	 * @return the httpClient
	 */
	public HttpClient getHttpClient()
	{
		return httpClient;
	}

	/**
	 * @return the response
	 */
	public HttpServletResponse getResponse()
	{
		return response;
	}
	
}
