/*
 * A named object in the store with a path, an object class and properties that are read and
 * written through CMProperty arrays. It can be deleted, its children can be listed through
 * CMStoreEnumerator, and it reports an owner object ID.
 */
package com.norbevia.cm.store;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;

public interface CMStoreObject
{
	String getName( ) ;
	String getPath( ) ;
	String getFullPath( ) ;
	CMObjectClass getCMObjectClass( ) throws CMException ;
	String []getProperties( CMProperty[]attrs ) throws CMException ;
	void delete( ) throws CMException ;
	void setProperties( CMProperty[]attrs, String[]values )
		throws CMException ;
	boolean hasChildren( ) throws CMException ;
	CMStoreEnumerator getChildren( ) throws CMException ;
	int ownerObjectID( ) throws CMException ;	
}
