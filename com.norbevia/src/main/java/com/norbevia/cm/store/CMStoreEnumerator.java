/*
 * Walks through store objects: hasMoreObjects tells whether nextObject has another to return.
 */
package com.norbevia.cm.store;

import com.norbevia.cm.server.CMException;

public interface CMStoreEnumerator
{
	boolean hasMoreObjects( ) ;
	CMStoreObject nextObject( ) throws CMException ;
}
