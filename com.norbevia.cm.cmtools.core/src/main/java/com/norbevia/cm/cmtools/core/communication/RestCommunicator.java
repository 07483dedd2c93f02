package com.norbevia.cm.cmtools.core.communication;

/**
 * This interface defines the required methods needed for the 
 * rest communication between this plugin and the Norbevia server.
 *
 */
public interface RestCommunicator {
	
	/**
	 * Generates a Get request with the given 
	 * url request, and sends it with the passportID
	 * in a header, along with the tool request header
	 * 
	 * This call blocks.
	 * 
	 * @param url
	 * @return the response to the request
	 */
	public RestResponse getResource (String url); 

}
