/*
 * Returns the store by delegating to CMDbStoreFactory and passing its exceptions through.
 */
package com.norbevia.cm.store;

import com.norbevia.cm.dbstore.CMDbStoreFactory;

public class CMStoreFactory
{
	public static CMStore getStore( )
		throws CMStoreNotAvailable, CMStoreUnexpected
	{
		return CMDbStoreFactory.getStore( );
	}
}
