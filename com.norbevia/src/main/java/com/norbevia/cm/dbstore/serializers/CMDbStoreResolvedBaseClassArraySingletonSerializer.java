/*
 * Stores one object reference as an integer object ID and rebuilds it as a one-element base class
 * array. serialize accepts an Integer (returned as is), a reference, or an array holding at most
 * one reference, and hands the reference to serializeEntry. serializeEntry keeps the reference's
 * own ID, or, for an unresolved security reference, resolves it through serializeSecurityEntry
 * using the current execution context's store. deserialize turns an ID back into a reference
 * through deserializeEntry, which reads the class, search path and security reference from the
 * store's cache. The static helpers turn failures into a null result instead of throwing.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreCacheUtil;
import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.CMDbStoreFactory;
import com.norbevia.cm.dbstore.CMDbStoreSecurityUtil;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMQueryUtils;

import java.util.ArrayList;

public class CMDbStoreResolvedBaseClassArraySingletonSerializer implements CMDbStoreDataSerializer
{
	public CMDbStoreResolvedBaseClassArraySingletonSerializer()
	{
	}

	/**
	 * @param refSearchPath
	 * @param normalizedSearchPath
	 * @return Integer
	 */
	final static Integer serializeSecurityEntry(String refSearchPath, StringBuffer normalizedSearchPath) 
	{
		int objectID = -1;
		CMStoreQueryResults results = null;
		try
		{
			CMStoreXPath path = new CMStoreXPath(refSearchPath);
			String camID = CMDbStoreSecurityUtil.getCAMID(path.stepAt(0));
			CMDbStore store = (CMDbStore)CMExecutionContext.get().getStore();
			if (camID != null)
			{
				if (camID.charAt(0) == ':') // If this is a search path, find the corresponding object.
				{
					// The query runs with admin-query permission and only its first row is read;
					// the finally block releases the results even when an exception is thrown.
					results = CMExecutionContext.get().getStore().executeQuery(path, null, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
					if (results.next())
					{
						// Only accounts, groups and roles yield an ID; any other class leaves
						// objectID at -1, so the method returns null.
						if ((results.getObjectClass() == CMObjectClass.ACCOUNT) ||
							(results.getObjectClass() == CMObjectClass.GROUP) ||
							(results.getObjectClass() == CMObjectClass.ROLE)) {
	                                                        objectID = results.getObjectID();
						}
						if (normalizedSearchPath != null)
						{
							normalizedSearchPath.append(results.getSecurityReference());
						}
					}
				}
				else // for regular camids (not to be resolved later), just create the referenced object proxy
				{
					// A -1 result means no object was created: nothing is appended and the method
					// returns null.
					objectID = store.createSecurityProxyObject(camID, null, null);
					if ((objectID != -1) && (normalizedSearchPath != null))
					{
						normalizedSearchPath.append(store.getCache().CMCacheGetSecurityReference(objectID));
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure, such as an unparsable path or a query error, drops a partly found ID so
			// the caller gets null instead of an exception.
			objectID = -1;
		}
		finally
		{
			CMQueryUtils.safeQueryResultsRelease(results);
		}

		return (objectID == -1 ? null : new Integer(objectID));
	}

	/**
	 * @param reference
	 * @param normalizedPath
	 * @return Integer
	 */
	final static Integer serializeEntry(CMDbStoreObjectReference  reference, StringBuffer normalizedPath)
	{
		int objectID = reference.getObjectID();
		// Only an unresolved security reference is looked up again from its text form; every other
		// reference keeps its own ID, with -1 returned as null.
		if (reference.isSecurityReference() && !reference.isResolved())
			return serializeSecurityEntry(reference.toString(), normalizedPath);
		return (objectID == -1 ? null : new Integer(objectID));
	}

	/**
	 * @param objectID
	 * @return ObjectReference
	 */
	final static CMObjectReference deserializeEntry(int objectID)
	{
		String searchPath = null;
		CMObjectClass objectClass = null;
		String securityReference = null;
		try
		{
			CMCache cache = ((CMDbStore)CMExecutionContext.get().getStore()).getCache();
			int classID = cache.CMCacheGetClass(objectID);
			objectClass = CMDbStoreFactory.objectClasses_.getClassByID(classID);
			// A deleted object gives null rather than a reference, so deserialize also returns
			// null for it.
			if (objectClass == CMObjectClass._DELETEDOBJECT)
				return null;
			searchPath = cache.CMCacheGetSearchPath(objectID, CMDbStoreCacheUtil.getCacheSearchLocales());
			securityReference = cache.CMCacheGetSecurityReference(objectID);
		}
		catch (Exception ex)
		{
			// A cache failure sets objectID to -1 so the check below returns null.
			objectID = -1;
		}
		
		// With no security reference, the plain constructor is used with both flags false;
		// otherwise the security reference is carried into the new reference.
		if (objectID != -1)
			if (securityReference == null)
				return new CMDbStoreObjectReference(objectID, objectClass, searchPath, false, false);
			else
				return new CMDbStoreObjectReference(objectID, objectClass, searchPath, securityReference);
		else
			return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.dbstore.CMDbStoreDataSerializer#serialize(java.lang.Object)
	 */
	public final Object serialize(Object input) throws CMException
	{
		// An Integer is taken to be an ID already, so serialize can be applied to its own output.
		if (input == null || input.getClass() == Integer.class)
		{
			// shortcut
			return input; 
		}
		else
		{
			CMDbStoreObjectReference reference = null;
			if (input instanceof CMBaseClassArray)
			{
				CMBaseClassArray references = (CMBaseClassArray)input;
				// An empty array is stored as null; more than one entry cannot be stored as one ID
				// and is rejected.
				if (references.getSize() == 0)
				{
					return null;
				}
				else if (references.getSize() > 1)
				{
					throw new IllegalStateException("Invalid number of references in the baseClassArray");
				}
				reference = (CMDbStoreObjectReference)references.getReference(0);
			}
			else if (input instanceof CMObjectReference)
			{
				reference = (CMDbStoreObjectReference)input;
			}
			else
			{
				throw new IllegalStateException("Invalid data type passed to CMDbStoreResolvedBaseClassArraySingletonSerializer.serialize:" + input.getClass().getName());
			}
			// null is passed because no normalized path is wanted here.
			return serializeEntry(reference, null);
		}
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.dbstore.CMDbStoreDataSerializer#deserialize(java.lang.Object)
	 */
	public final Object deserialize(Object input)
	{
		if (input == null)
		{
			return null;
		}
		else
		{
			// The stored value must be an Integer; for example 42 becomes an array holding the
			// reference for object 42, or null if that object is deleted or cannot be read.
			int objectID = ((Integer)(input)).intValue();
			CMObjectReference ref = deserializeEntry(objectID);
			if (ref != null)
			{
				CMBaseClassArray array = new CMDbStoreBaseClassArray();
				array.add(ref);
				return array;
			}
			else
				return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.dbstore.CMDbStoreDataSerializer#lobIsNull(java.lang.Object)
	 */
	public boolean lobIsNull(Object input)
	{
		// An empty ArrayList or an empty base class array counts as null, matching serialize's
		// null for an empty array.
		return ((input == null || 
			(input.getClass() == ArrayList.class && ((ArrayList) input).size() == 0) ||
			(input instanceof CMBaseClassArray) && ((CMBaseClassArray) input).getSize() == 0));
	}
}
