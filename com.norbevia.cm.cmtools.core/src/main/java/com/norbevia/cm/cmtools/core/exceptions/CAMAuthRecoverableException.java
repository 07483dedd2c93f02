package com.norbevia.cm.cmtools.core.exceptions;

/**
 * The CM answered with the CAM fault camAuthUserRecoverable: the user must (re)log on, after
 * which the request can be sent again.
 */
public class CAMAuthRecoverableException extends CMToolsException {

	private static final long serialVersionUID = 1L;

	/**
	 * Thrown by CMRequestRenderer.checkForErrors; AbstractCMToolsJob catches it to log on and
	 * resend.
	 */
	public CAMAuthRecoverableException(String message) {
		super(message);
	}
}
