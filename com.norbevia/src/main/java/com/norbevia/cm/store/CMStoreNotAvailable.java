/*
 * Wraps an exception as a store server error with the fixed code cmStoreNotAvailable.
 */
package com.norbevia.cm.store;

public class CMStoreNotAvailable extends CMStoreServerException
{
	private static final long serialVersionUID = 7656620023355514586L;

	public CMStoreNotAvailable( Exception e )
	{
		super( e, "cmStoreNotAvailable" );
	}
}
