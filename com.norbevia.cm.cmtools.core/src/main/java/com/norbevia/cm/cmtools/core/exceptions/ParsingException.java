package com.norbevia.cm.cmtools.core.exceptions;

/**
 * A response (or a file) could not be read into the expected structure.
 */
public class ParsingException extends CMToolsException {

	private static final long serialVersionUID = 1L;

	public ParsingException(String message) {
		super(message);
	}

	/**
	 * Use the cause form to keep the exception the reader itself raised.
	 */
	public ParsingException(String message, Throwable cause) {
		super(message, cause);
	}
}
