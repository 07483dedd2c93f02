/*
 * Adapts a CMDbStoreObjects to the CMStoreQueryResults interface by forwarding each call to
 * objects_, which subclasses must set because nothing here assigns it. getAncestors is the
 * exception: it returns null without consulting the wrapped objects. After release, objects_ is
 * null, so only reset and release may still be called; every other method dereferences the field
 * unchecked.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStoreQueryResults;

public abstract class ObjectsWrapperQueryResults implements CMStoreQueryResults
{
	protected CMDbStoreObjects objects_;

	public Object getValue(CMProperty prop) throws CMException
	{
		return objects_.getValue(prop);
	}

	public Object getValue(int index) throws CMException
	{
		return objects_.getValue(index);
	}

	public int getObjectID()
	{
		return objects_.getObjectID();
	}

	public String getPath()
	{
		return objects_.getPath();
	}

	public String getSearchPath()
	{
		return objects_.getSearchPath();
	}

	public String getParentSearchPath()
	{
		return objects_.getParentSearchPath();
	}

	public int getParentObjectID()
	{
		return objects_.getParentObjectID();
	}

	public int getTenantID()
	{
		return objects_.getTenantID();
	}

	public String getSecurityReference()
	{
		return objects_.getSecurityReference();
	}

	public CMAncestors getAncestors()
	{
		return null;
	}

	public String getName()
	{
		return objects_.getName();
	}

	public CMObjectClass getObjectClass()
	{
		return objects_.getObjectClass();
	}

	public boolean hasPermission(String permission)
	{
		return objects_.hasPermission(permission);
	}

	public boolean hasExternalProperty(CMProperty property)
	{
		return objects_.hasExternalProperty(property);
	}

	public int getState()
	{
		return objects_.getState();
	}

	public void exclude()
	{
		objects_.exclude();
	}

	public void reset()
	{
		if(objects_ != null)
			objects_.reset();
	}

	public void release()
	{
		if(objects_ != null)
		{
			try
			{
				objects_.release();
			}
			finally
			{
				// Cleared in finally so the reference is dropped even when the wrapped release
				// throws, and a second release call then does nothing.
				objects_ = null;
			}
		}
	}

	/**
	 * @return True if the wrapped object was acquired.
	 */
	public boolean wasAcquired()
	{
		return objects_.wasAcquired();
	}

	/**
	 * Package-private access to the wrapped objects; returns null once release has run.
	 */
	CMDbStoreObjects getObjects()
	{
		return objects_;
	}

}
