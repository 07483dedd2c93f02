/*
 * Abstract base for store errors about content; each constructor passes its code, optional cause
 * and optional parameter to CMStoreException.
 */
package com.norbevia.cm.store;

import com.norbevia.cm.server.CMException;

public abstract class CMStoreContentException extends CMStoreException
{
	public CMStoreContentException(String sCode)
	{
		super( sCode );
	}

	public CMStoreContentException(Exception e, String sCode)
	{
		super( e, sCode );
	}
	
	public CMStoreContentException( String sCode, CMException.Parm p )
	{
		super( sCode, p );
	}	
}
