/*
 * Signals a failure while parsing a store query. Each constructor passes its message code,
 * optional parameters and cause on to CMException.
 */
package com.norbevia.cm.store.path;

import com.norbevia.cm.server.CMException;

/**
 *
 * Exception thrown by the CMStore query parser.
 */

public class CMStoreParseException extends CMException
{
	private static final long serialVersionUID = 7334188400701208541L;

	public CMStoreParseException()
	{
		super();
	}

	public CMStoreParseException( String sCode )
	{
		super( sCode );
	}

	public CMStoreParseException( String sCode, CMException.Parm parm )
	{
		super( sCode, parm );
	}

	public CMStoreParseException( Exception e, String sCode, CMException.Parm parm )
	{
		// The single parameter is wrapped in a one-element array for the superclass.
		super( e, sCode, new CMException.Parm[]{ parm } );
	}

	public CMStoreParseException( Exception e, String sCode )
	{
		super( e, sCode );
	}

	public CMStoreParseException( Exception e )
	{
		super( e, null );
	}

}
