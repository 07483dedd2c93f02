package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;

import java.util.List;
import java.util.Map;

public interface ICMDbStore extends CMStore
{
	/**
	 * Each connection obtained here is returned through releaseICMDbConnection.
	 */
	public ICMDbConnection getICMDbConnection() throws CMException ;
	
	/**
	 * Return a connection that was previously acquired by a call to<br>
	 * {@link #getICMDbConnection()}.<br>
	 * Note that this connection may not be reused. If a client needs to acquire
	 * several connections they should each acquire one just before use and return one as soon as possible.
	 * This should allow the database access pool to be tuned to a lower maximum of the
	 * maximum number of connections actively in use at any one time
	 */
	public void releaseICMDbConnection() throws CMException;
	
	public ICMDbObjectClasses getICMDbObjectClasses();

	/**
	 * flush_cache decides whether the cache is also flushed. Returns an int count.
	 */
	public int delete(CMDbStoreObjects objects, boolean flush_cache)  throws CMException;

	/**
	 * Same as delete, with an extra pIndex argument that may be null.
	 */
	public int delete2(CMDbStoreObjects objects, boolean flush_cache, Integer pIndex)  throws CMException;

    /**
	 * Move a queryInstance to the target path, and return it as
	 * a CMStoreQueryResults instance.
	 *
	 * @param queryInstance
	 *               CMQueryInstance to be moved
	 * @param operation
	 *               Operation to perform. Should be one of these:
	 *                   ICMStoreConstant.CMMOVE_MOVE_TO
	 *                   ICMStoreConstant.CMMOVE_COPY_TO
	 * @param target
	 *               Target path name
	 * @return the moved objects as CMStoreQueryResults
	 */
    public CMStoreQueryResults move(CMCacheQueryInstance queryInstance, int operation, String target)
		  throws CMException;
    
	/*
	 * Updates a set of objects specified by the ObjectIDs in CMDbStoreObjects with the
	 * properties in propertiesModified and the values in correspondingValues.
	 */
    public void update(CMDbStoreObjects objectIDs, List<CMProperty> propertiesModified,
    		List<Object> correspondingValues, Map<String,Object> options) throws CMException;

}
