/*
 * Checked exception raised while triggers evaluate; the message-only constructor passes a null
 * cause.
 */
package com.norbevia.cm.cmtop.core.data.triggers;

public class CMTopTriggerException extends Exception {

	public CMTopTriggerException(String message) {
		this(message, null);
	}

	public CMTopTriggerException(String message, Throwable cause) {
		super(message, cause);
	}
}
