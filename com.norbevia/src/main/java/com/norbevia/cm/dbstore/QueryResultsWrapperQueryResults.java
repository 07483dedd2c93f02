/*
 * Forwards CMStoreQueryResults calls to baseResults_, which subclasses set. Every method except
 * getStore tolerates a null field by returning a fallback: null for objects and strings, -1 for
 * object and parent IDs, 0 for tenant and state, and false for the boolean queries. exclude, reset
 * and release do nothing in that case.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;

public abstract class QueryResultsWrapperQueryResults implements CMStoreQueryResults
{
	/**
	 * May be null; the fallbacks below define what an empty wrapper reports.
	 */
	protected CMStoreQueryResults baseResults_;

	public Object getValue(int index) throws CMException
	{
		return baseResults_ != null ? baseResults_.getValue(index) : null;
	}

	public Object getValue(CMProperty prop) throws CMException
	{
		return baseResults_ != null ? baseResults_.getValue(prop) : null;
	}

	public int getObjectID()
	{
		// -1 stands for no object when there are no base results, matching getParentObjectID.
		return baseResults_ != null ? baseResults_.getObjectID() : -1;
	}

	public String getPath()
	{
		return baseResults_ != null ? baseResults_.getPath() : null;
	}

	public String getSearchPath()
	{
		return baseResults_ != null ? baseResults_.getSearchPath() : null;
	}

	public String getParentSearchPath()
	{
		return baseResults_ != null ? baseResults_.getParentSearchPath() : null;
	}

	public int getParentObjectID()
	{
		return baseResults_ != null ? baseResults_.getParentObjectID() : -1;
	}

	public int getTenantID()
	{
		// 0 is the tenant fallback when no base results exist, the same value getState returns.
		return baseResults_ != null ? baseResults_.getTenantID() : 0;
	}

	public String getSecurityReference()
	{
		return baseResults_ != null ? baseResults_.getSecurityReference() : null;
	}

	public CMAncestors getAncestors()
	{
		return baseResults_ != null ? baseResults_.getAncestors() : null;
	}

	public String getName()
	{
		return baseResults_ != null ? baseResults_.getName() : null;
	}

	public CMObjectClass getObjectClass()
	{
		return baseResults_ != null ? baseResults_.getObjectClass() : null;
	}

	public boolean hasPermission(String permission)
	{
		return baseResults_ != null ? baseResults_.hasPermission(permission) : false;
	}

	public boolean hasExternalProperty(CMProperty property)
	{
		return baseResults_ != null ? baseResults_.hasExternalProperty(property) : false;
	}

	public int getState()
	{
		return baseResults_ != null ? baseResults_.getState() : 0;
	}

	public void exclude()
	{
		if(baseResults_ != null)
			baseResults_.exclude();
	}

	public void reset()
	{
		if(baseResults_ != null)
			baseResults_.reset();
	}

	public void release()
	{
		// Unlike ObjectsWrapperQueryResults, the reference is kept after release, so later calls
		// still reach the released base results.
		if(baseResults_ != null)
			baseResults_.release();
	}

	/**
	 * @return True if the wrapped results were acquired, false if there are none.
	 */
	public boolean wasAcquired()
	{
		return baseResults_ != null ? baseResults_.wasAcquired() : false;
	}

	public CMStore getStore()
	{
		// Dereferences baseResults_ without a check, so a wrapped result must be set before this
		// is called.
		return baseResults_.getStore();
	}

}
