package com.norbevia.cm.cmtools.core.exceptions;

/**
 * Base of every error the CM tools report: communication, parsing and SOAP faults.
 */
public class CMToolsException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * checkForErrors throws this base type itself for any fault that is not a CAM authentication
	 * fault.
	 */
	public CMToolsException(String message) {
		super(message);
	}

	public CMToolsException(String message, Throwable cause) {
		super(message, cause);
	}
}
