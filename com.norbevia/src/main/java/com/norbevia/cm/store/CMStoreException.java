/*
 * Abstract root of store errors; each constructor hands its code, cause and parameter unchanged to
 * CMException.
 */
package com.norbevia.cm.store;

import com.norbevia.cm.server.CMException;

public abstract class CMStoreException extends CMException
{
	public CMStoreException( )
	{
		super( );
	}

	public CMStoreException( String sCode )
	{
		super( sCode );
	}

	public CMStoreException( Exception e, String sCode )
	{
		super( e, sCode );
	}
	
	/**
	 * Parm resolves without qualification because it is a nested type inherited from CMException.
	 */
	public CMStoreException( String sCode, Parm p )
	{
		super( sCode, p );
	}

}
