package com.norbevia.cm.store;

import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;

/**
 * The results from a query executed against a CM Store.
 * 
 * This can be a result set of one or more objects. As each object
 * is visited only the columns requested from the query are contained in
 * the object instance.
 *  
 */
public interface CMStoreQueryResults {

	/**
	 * Bit flags: OBJECT_LOCAL and OBJECT_EXTERNAL are separate bits.
	 */
	public final static int OBJECT_LOCAL = 0x01;	// object is local to this CM instance
	public final static int OBJECT_EXTERNAL = 0x02; // object is owned by another CM instance
	
	/**
	 * Cursor style: next() must return true before any accessor reflects an object. The per-object
	 * accessors return only the columns that the query requested.
	 */
	public boolean next() throws CMException;
	public Object getValue( int iColumn ) throws CMException;
	public Object getValue( CMProperty property ) throws CMException;
	public boolean wasAcquired();	
	public int getObjectID();
	public String getPath();    
	public String getSearchPath();
	public String getParentSearchPath(); 
	public int getParentObjectID();
	public String getSecurityReference();
	/**
	 * This is deprecated.  It doesn't work with dynamic CM stores as ancestors are in
	 * a different part of the tree
	 * @see getParentObjectID
	 */
	
	@Deprecated
	public CMAncestors getAncestors();
	public String getName();
	public CMObjectClass getObjectClass();
	public int getTenantID();
	public boolean hasPermission( String action );
	public boolean hasExternalProperty( CMProperty property );
	public int getState();
	public void exclude();
	public void reset();	
	/**
	 * Callers release results in a finally block once they are done. Compound results release all
	 * of their children.
	 */
	public void release();
	public void rewind() throws CMException;
	public boolean supportsRewind();
	public boolean supportsSkipObjects();
	public CMStore getStore();
}
