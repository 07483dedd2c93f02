package com.norbevia.cm.server;

import com.norbevia.pogo.util.NameValuePair;

/**
 * Exceptions that implement this interface must provide an exception code for
 * identification and retrieving an exception message. Parameters are used for
 * limiting the expected range of messages; they can be passed to dynamic
 * messages.
 * 
 */
public interface CMExceptionMessage {

	/**
	 * Returns the exception message code that can be used to obtain a full,
	 * localized message description.
	 * 
	 * @return String representing the message code
	 */
	String getCode();

	/**
	 * Returns the list of parameters for the exception. These parameters
	 * are used with the message code to obtain a full, localized message
	 * description.
	 * 
	 * @return Array of parameters
	 */
	NameValuePair[] getParms();
}
