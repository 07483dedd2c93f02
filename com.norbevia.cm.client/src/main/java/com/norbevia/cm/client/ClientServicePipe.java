package com.norbevia.cm.client;

/**
 * An implementation of this interface is the "pipe" that actually handles the 
 * dispatch of SOAP or URL requests to the C+CM server.
 */
public interface ClientServicePipe {

	/**
	 * Runs the whole request and response exchange for this pipe.
	 */
	void start();
	
}
