package com.norbevia.cm.cmtools.core.exceptions;

/**
 * The CM answered with a CAM fault that no logon can cure (camAuthUnrecoverable).
 */
public class CAMAuthUnrecoverableException extends CMToolsException {

	private static final long serialVersionUID = 1L;

	/**
	 * The logon retry in AbstractCMToolsJob does not catch this, so it reaches the caller.
	 */
	public CAMAuthUnrecoverableException(String message) {
		super(message);
	}
}
