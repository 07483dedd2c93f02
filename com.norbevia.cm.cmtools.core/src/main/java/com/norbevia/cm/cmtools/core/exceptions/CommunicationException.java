package com.norbevia.cm.cmtools.core.exceptions;

/**
 * The CM could not be reached or answered with an HTTP error.
 */
public class CommunicationException extends CMToolsException {

	private static final long serialVersionUID = 1L;

	public CommunicationException(String message) {
		super(message);
	}

	/**
	 * The cause form keeps the lower-level exception for the log and the stack trace.
	 */
	public CommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
