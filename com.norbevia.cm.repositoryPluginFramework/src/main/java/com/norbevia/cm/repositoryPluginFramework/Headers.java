/*
 * Collects header name constants for HTTP requests and responses, covering standard headers, a few
 * custom gateway and X- headers, and SOAPAction. Interface fields are implicitly public, static
 * and final, so implementers and other classes can use them directly.
 */
package com.norbevia.cm.repositoryPluginFramework;

public interface Headers {
	
	static final String ACCEPT_ENCODING = "Accept-Encoding";
	static final String ACCEPT_RANGES_HEADER = "Accept-Ranges";
	static final String EXPIRY_HEADER = "Expires";
	static final String CONTENT_LENGTH_HEADER = "Content-Length";
	static final String CONTENT_RANGE_HEADER = "Content-Range";
	static final String CONTENT_TYPE_HEADER = "Content-Type";
	static final String CONTENT_DISPOSITION_HEADER = "Content-Disposition";
	static final String CONTENT_ENCODING_HEADER = "Content-Encoding";
	static final String CONTENT_LANGUAGE_HEADER = "Content-Language";
	static final String CONTENT_TRANSFER_ENCONDING = "Content-Transfer-Encoding";
	static final String CONTENT_LOCATION = "Content-Location";
	/**
	 * Spelled with a lowercase c. HTTP header names compare case-insensitively, but any code that
	 * matches this string exactly will see this form.
	 */
	static final String CACHE_CONTROL_HEADER = "Cache-control";
	static final String RANGE_HEADER = "Range";
	static final String LOCATION = "Location";
	static final String NORBEVIA_GATEWAY = "Norbevia-Gateway";
	static final String X_COGWEB_LOCATION = "X-Cogweb-Location";
	static final String X_NODE_ID = "X-Node-ID";
	static final String SOAP_ACTION = "SOAPAction";
	
	/**
	 * These four lowercase names, prefixed with original, follow a different style from the header
	 * names above.
	 */
	static final String ORIGINAL_SCHEME = "original-https";
	static final String ORIGINAL_HOST = "original-host";
	static final String ORIGINAL_PORT = "original-server_port";
	static final String ORIGINAL_SCRIPT = "original-script-name";

}
