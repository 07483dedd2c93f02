/*
 * Wraps an exception as a store server error with the code cmDatabaseDeadlock.
 */
package com.norbevia.cm.store;

public class CMStoreDeadlock extends CMStoreServerException
{
	private static final long serialVersionUID = 100454419445306835L;

	public CMStoreDeadlock(Exception e)
	{
		super( e, "cmDatabaseDeadlock" );
	}
}
