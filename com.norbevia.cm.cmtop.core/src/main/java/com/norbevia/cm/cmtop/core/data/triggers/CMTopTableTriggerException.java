/*
 * Trigger exception that carries an int type code in cause, such as
 * TYPE_ROWFILTER_NOT_VALID_FOR_TABLE.
 */
package com.norbevia.cm.cmtop.core.data.triggers;

public class CMTopTableTriggerException extends CMTopTriggerException {
	
	public static final int TYPE_ROWFILTER_NOT_VALID_FOR_TABLE = 0; 
	
	public int cause;

	public CMTopTableTriggerException(int cause,String message) {
		super(message);
		this.cause = cause; 
	}

}
