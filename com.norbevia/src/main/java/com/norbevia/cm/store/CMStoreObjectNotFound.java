/*
 * Content error for a missing object, coded cmObjectNotFound, or cmObjectNotFoundPath with the
 * path as its Path parameter.
 */
package com.norbevia.cm.store;

import com.norbevia.cm.server.CMException;

public class CMStoreObjectNotFound extends CMStoreContentException
{
	private static final long serialVersionUID = 4313009784395030581L;

	public CMStoreObjectNotFound( )
	{
		super("cmObjectNotFound");
	}
	
	public CMStoreObjectNotFound( String path )
	{
		super("cmObjectNotFoundPath", new CMException.Parm("Path",path));
	}
	
	 /**
	  * Because this returns null without calling super, no stack trace is recorded when the
	  * exception is built.
	  */
	 @Override
	 public Throwable fillInStackTrace( ) {
	        return null;
	}

}
