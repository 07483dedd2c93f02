package com.norbevia.cm.repositoryPluginAPI;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;

/**
 * Helper methods to use <code>HttpClient</code> effectively.
 */
public class HttpClientHelper {
	/**
	 * Sets the path and query string of the given <code>HttpMethod</code>
	 * to the corresponding values of the input URI.
	 * 
	 * @param httpClient
	 *              The <code>HttpClient</code> who's http host configuration 
	 *              will be used when checking if provided URI is compatible 
	 *              with the client.
	 * @param method
	 *              The <code>HttpMethod</code> that will have its path and
	 *              query string modified.
	 * @param uri
	 *              The <code>URI</code> that provides the new path and query
	 *              string for the input <code>HttpMethod</code>. 
	 * 
	 * @throws URIException			If failed to access the provided URI.
	 * @throws IllegalArgumentException
	 *										If provided URI is not compatible with
	 *										the input <code>HttpClient</code>.
	 */
	public static void setMethodPath( HttpClient httpClient, HttpMethod method, URI uri ) throws URIException{
		// Checking first means a mismatched URI throws before the method is changed at all.
		if( !isUriCompatibleWithClient( uri, httpClient ) ){
			throw new IllegalArgumentException( "Request URI '" + uri.toString() +
			"' is not compatible with http client URI '" + 
			httpClient.getHostConfiguration().getHostURL() + "'" );
		}
		
		// Only the path and query are copied. The scheme, host and port always come from the
		// client's host configuration, which is why they must match.
		method.setPath( uri.getPath() );
		
		String queryString = uri.getQuery();
		// With no query in the URI, any query string already on the method is kept rather than
		// cleared.
		if( queryString != null ){
			method.setQueryString( queryString );
		}
	}
	
	/**
	 * Checks if provided input URI could be used with provided
	 * <code>HttpClient</code>. The URI is compatible if provided
	 * client is configured to talk to the same host machine and port as
	 * the input URI and uses the same protocol.
	 * 
	 * @param uri					The URI with host name and protocol.
	 * @param httpClient			The <code>HttpClient</code> with protocol
	 * 									and host name.
	 * 
	 * @return							true if provided URI is compatible with client.
	 * 
	 * @throws URIException    If failed to access the provided URI.
	 */
	public static boolean isUriCompatibleWithClient( URI uri, HttpClient httpClient ) throws URIException{
		// A URI that has no host is accepted without looking at the client's configuration.
		final String uriHostName = uri.getHost();

		// a URI without a host (relative URI) is always compatible
		if( uriHostName == null ){
			return true;
		}
		
		HostConfiguration hostCfg = httpClient.getHostConfiguration();
		
		// check that host is the same
		if( !areStringsEqual( uriHostName, hostCfg.getHost() ) ){
			return false;
		}
		
		// check that protocol is the same
		if( hostCfg.getProtocol() != null && 
		    !areStringsEqual( uri.getScheme(), hostCfg.getProtocol().getScheme() ) )
		{
			return false;
		}
				
		// check that port is the same; a URI without a port uses the protocol's default port
		int uriPort = uri.getPort();
		if( uriPort < 0 && hostCfg.getProtocol() != null ){
			uriPort = hostCfg.getProtocol().getDefaultPort();
		}
		if( hostCfg.getPort() != uriPort ){
			return false;
		}		
		
		return true;
	}
	
	/**
	 * Null-safe equality: two nulls are equal, and null never equals a non-null string. The
	 * comparison is case-sensitive, so host names differing only in case fail the host check
	 * above.
	 */
	public static boolean areStringsEqual( String str1, String str2 ){
		return (str1 != null) ? str1.equals( str2 ) : str2 == null;
	}
}
