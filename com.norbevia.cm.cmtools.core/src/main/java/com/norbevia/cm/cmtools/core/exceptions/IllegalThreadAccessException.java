package com.norbevia.cm.cmtools.core.exceptions;

/**
 * A synchronous CM request was made from a thread that must not block (the UI thread).
 */
public class IllegalThreadAccessException extends CMToolsException {

	private static final long serialVersionUID = 1L;

	/**
	 * Extends CMToolsException, so a catch of that base type also catches this.
	 */
	public IllegalThreadAccessException(String message) {
		super(message);
	}
}
