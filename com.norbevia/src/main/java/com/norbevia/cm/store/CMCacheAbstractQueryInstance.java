package com.norbevia.cm.store;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectClasses;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A query handle originating from the CM cache.
 */
public abstract class CMCacheAbstractQueryInstance implements CMCacheQueryInstance
{
// instance data
    // The cache instance handle for the policy query
    int CacheInstanceHandle_;

    // The set of policy objects matching the query
    int[] resultObjects_;

    // The class id for each of the result objects
    int[] resultClassIds_;

    // The set of distinct object classes in the query results
    CMObjectClass[] resultDistinctClasses_;

    // Indicates if the query results have any objects with defined policies
    boolean selectionHasPolicies = false;

    // Indicates if the query results have any objects that are burst output
    boolean selectionIsBurstOutput = false;

// construction & destruction
    CMCacheAbstractQueryInstance(int queryHandle)
    {
        // A negative handle marks the instance as invalid; release() sets it to -1.
        CacheInstanceHandle_ = queryHandle;
    }

// properties
    /*
     * Do a single level query check access operation
     * 
     * @param queryHandle The handle to the query instance
     * 
     * @param object The object to test
     * 
     * @returns the access mask
     */
    public abstract int[] CMCacheQueryCheckAccess(int queryHandle, int object, int forDelete) throws CMCacheException,
            CMCacheAccessDenied;

    /*
     * Get the result count of the query.
     * 
     * @param queryHandle The handle to the query instance
     * 
     * @returns the query's result count
     */
    public abstract int CMCacheQueryCount(int queryHandle) throws CMCacheException;

    /*
     * Do a single level query get acquired policy operation
     * 
     * @param queryHandle The handle to the query instance
     * 
     * @param object The object to test
     * 
     * @param bShortcutOrEnd indicates if we are checking the shortcut object or the final (end) object of a burst output
     * 
     * @return The policy
     */
    public abstract byte[] CMCacheQueryGetPolicy(int queryHandle, int object, int bShortcutOrEnd) throws CMCacheException;

    /*
     * Do a single level query get inheritance path operation
     * 
     * @param queryHandle The handle to the query instance
     * 
     * @param object The object to test
     * 
     * @return The inheritance path object array (parent first)
     */
    public abstract int[] CMCacheQueryInheritancePath(int queryHandle, int object) throws CMCacheException;

    /*
     * Do a single level query get an object property operation
     * 
     * @param queryHandle The handle to the query instance
     * 
     * @param object The object to test
     * 
     * @param property_id An identifier indicating what property the caller is requesting
     * 
     * @returns the property value
     */
    public abstract int CMCacheQueryIntProperty(int queryHandle, int object, int property_id) throws CMCacheException;

    /*
     * Do a single level query path operation
     * 
     * @param queryHandle The handle to the query instance
     * 
     * @param object The object to test
     * 
     * @param locales The preferred locales
     * 
     * @returns the object path
     */
    public abstract String CMCacheQueryPath(int queryHandle, int object, int[] locales) throws CMCacheException;

    /*
     * Do a single level query get the policy inheritance object operation
     * 
     * @param queryHandle The handle to the query instance
     * 
     * @param object The object to test
     * 
     * @return the object having the inherited policy
     */
    public abstract int CMCacheQueryPolicyInheritanceObject(int queryHandle, int object) throws CMCacheException;

    /*
     * Release a query handle
     * 
     * @param queryHandle The handle to the query instance
     */
    public abstract void CMCacheQueryRelease(int queryHandle) throws CMCacheException;

    /*
     * Get the class id for the results of the query instance
     * 
     * @param queryHandle The handle to the query instance
     * 
     * @return The array of class ids for the result set
     */
    public abstract int[] CMCacheQueryResultClasses(int queryHandle) throws CMCacheException;

    /*
     * Get the selection info of the query instance: flags first, then the distinct class ids
     * 
     * @param queryHandle The handle to the query instance
     */
    public abstract int[] CMCacheQueryResultInfo(int queryHandle) throws CMCacheException;
    
    /*
     * Do a single level query results operation
     * 
     * @param queryHandle The handle to the query instance
     * 
     * @param resultFlags Flags controlling the filtering of the results
     * 
     * @returns the list of objects
     */
    public abstract int[] CMCacheQueryResults(int queryHandle, int resultFlags) throws CMCacheException;

    /*
     * Do a single level query get an object property operation
     * 
     * @param queryHandle The handle to the query instance
     * 
     * @param object The object to test
     * 
     * @param property_id An identifier indicating what property the caller is requesting
     * 
     * @param prefered_locales The preferred locales
     * 
     * @returns the property value
     */
    public abstract String CMCacheQueryStringProperty(int queryHandle, int object, int property_id,
        int[] prefered_locales) throws CMCacheException;

    /*
     * Trim the query results to the specified range
     * 
     * @param queryHandle The handle to the query instance
     * 
     * @param start The first result item to inlude in the presentation
     * 
     * @param end The last result item to include in the presentation
     */
    public abstract void CMCacheQueryTrim(int queryHandle, int start, int end) throws CMCacheException;
    
    /*
     * Attempts to recursively resolve the specified objection within the query instance
     * 
     * @param obj The object to resolve
     * 
     * @param accessMask The current access mask for the object.
     * 
     * @param prefered_locales The preferred locales
     * 
     * @param returns the access mask
     */
    public abstract int CMCacheQueryGetDefaultOutput(int queryHandle, int obj, int accessMask, int[] prefered_locales,
        int outputtype, int[] supported) throws CMCacheException;

// operations
    /**
     * 
     * Do a single level query check access operation
     * 
     * @param object
     *            The object to test
     * @param forDelete
     *            specify which field we use for autzMask
     * 
     * @return The access mask
     */
    public int[] checkAccess(int object, int forDelete) throws CMCacheException, CMCacheAccessDenied
    {
        // Delegates straight to the native check with this instance's handle; null is returned
        // only if the implementation returns null.
        int[] returnVal = null;

        // The cast is redundant because the abstract method already returns int[].
        returnVal = CMCacheQueryCheckAccess(CacheInstanceHandle_, object, forDelete);

        return returnVal;
    }

    /**
     * Get the result count of the query.
     */
    public int count() throws CMCacheException
    {
        // Counts the results still held by the handle, so it reflects any earlier trimObjects
        // call.
        return CMCacheQueryCount(CacheInstanceHandle_);
    }

    // Some calls to CMCacheQueryGetPolicy may not retrieve any policy from cache. In this case, we need to get
    // policy from store.

    /**
     * Do a single level query get acquired policy operation
     * 
     * @param object
     *            The object to test
     * @param bShortcutOrEnd
     *            indicates if we are checking the shortcut object or the final (end) object of a burst output
     * 
     * @return The policy
     */
    public byte[] getAcquiredPolicy(int object, int bShortcutOrEnd) throws CMCacheException, CMStoreNotAvailable, CMStoreUnexpected, CMException
    {
        // The cache may not hold the policy, in which case null comes back and the store is read
        // instead.
        byte[] policy = CMCacheQueryGetPolicy(CacheInstanceHandle_, object, bShortcutOrEnd);
        // When the cache supplies a policy the store is never touched.
        if (policy == null)
        {
            // Both stay null if no policy object is found, in which case null is returned.
            CMStore store = null;
            ResultSet rs = null;
            try
            {
                // Finds the object whose policy this one inherits; a negative id means there is
                // none and null is returned.
                int iPolicyObjId = CMCacheQueryPolicyInheritanceObject(CacheInstanceHandle_, object);
                if (iPolicyObjId > -1)
                {
                    // The store comes from the execution context of the current thread.
                    CMExecutionContext cmec = CMExecutionContext.get();
                    store = cmec.getStore();
                    // Only the first row is read, since exactly one id is asked for.
                    rs = store.getPolicies(new int[] { iPolicyObjId });
                    // An empty result leaves the policy null.
                    if ((rs != null) && (rs.next()))
                    {
                        // Column 2 holds the policy bytes; a null blob leaves the policy null.
                        Blob blob = rs.getBlob(2);
                        // To be safe, check before decode. Otherwise, return null.
                        if (blob != null)
                            policy = blob.getBytes((long) 1, (int) blob.length());
                    }
                }
            }
            catch (CMConfigurationException sx)
            {
                // Configuration errors are rethrown wrapped as an unexpected cache query error.
                throw new CMStoreUnexpected(sx, "cmStoreUnexpectedCacheQuery"); //$NON-NLS-1$
            }
            catch (SQLException sx)
            {
                // If we cannot retrieve the policy, rather than throw an exception we return null.
                CMIndications.logException(sx);
        }
        catch (Exception e)
            {
                // Any other failure is wrapped too; only SQLException is swallowed and logged,
                // which yields a null policy.
                throw new CMStoreUnexpected(e, "cmStoreUnexpectedCacheQuery"); //$NON-NLS-1$
            }
            finally
            {
                if (rs != null)
                {
                    try
                    {
                        rs.close();
                    }
                    catch (SQLException cx)
                    {
                        CMIndications.logException(cx);
                    }
                }
            }
        }
        // May be null: a missing inheritance object, no row, a null blob or an SQL failure all
        // give null.
        return policy;
    }

    /**
     * Do a single level query get inheritance path operation
     * 
     * @param object
     *            The object to test
     * 
     * @return The inheritance path object array (parent first)
     */
    public int[] getAncestorObjects(int object) throws CMCacheException
    {
        // The returned array lists the nearest parent first.
        return CMCacheQueryInheritancePath(CacheInstanceHandle_, object);
    }

    /**
     * Attempts to recursively resolve the specified objection within the query instance
     * 
     * @param obj
     *            The object to resolve
     * @param accessMask
     *            The current access mask for the object.
     * @param prefered_locales
     *            The preferred locales
     * 
     * @return the access mask
     */
    public int getDefaultOutput(int obj, int accessMask, int[] prefered_locales, int outputtype, int[] supported)
            throws CMCacheException
    {
        return CMCacheQueryGetDefaultOutput(CacheInstanceHandle_, obj, accessMask, prefered_locales, outputtype,
                supported);
    }

    /**
     * Get the distinct set of object classes for the objects selected by the query instance.
     * 
     * @return The unique list of object classes for the result set.
     */
    public CMObjectClass[] getDistinctSelectedClasses() throws CMCacheException, CMException
    {
        // Uses the distinct class array as the marker that selection info is loaded; if the query
        // has fewer than two info entries it stays null and the info is fetched again on every
        // call.
        if (resultDistinctClasses_ == null)
        {
            getSelectionInfo();
        }

        return resultDistinctClasses_;
    }

    /**
     * Do a single level query get the policy inheritance object operation
     * 
     * @param obj_num
     *            The object to test
     * 
     * @return the object having the inherited policy
     */
    public int getPolicyObject(int obj_num) throws CMCacheException
    {
        return CMCacheQueryPolicyInheritanceObject(CacheInstanceHandle_, obj_num);
    }

    /**
     * Determine if any of the query selected objects have a defined policy.
     * 
     * @return true if any of the selcted objects have defined policies, false otherwise.
     */
    public boolean getSelectionHasPolicies() throws CMCacheException, CMException
    {
        // Loaded lazily together with the distinct classes; the flag is only ever set to true and
        // is never reset.
        if (resultDistinctClasses_ == null)
        {
            getSelectionInfo();
        }

        return selectionHasPolicies;
    }

    /**
     * Determine if any of the objects in the query result set are marked as burst output.
     * 
     * @return true if the object is marked as a burst output, false otherwise.
     */
    public boolean getSelectionIsBurstOutput() throws CMCacheException, CMException
    {
        // Shares the same lazy load as getSelectionHasPolicies.
        if (resultDistinctClasses_ == null)
        {
            getSelectionInfo();
        }

        return selectionIsBurstOutput;
    }

    /**
     * Test if this is a valid handle
     */
    public boolean isValid()
    {
        // Any handle of zero or more counts as valid, and release() makes it invalid.
        return CacheInstanceHandle_ >= 0;
    }

    /**
     * Determine if the object has any credential namespaces defined.
     * 
     * @param object_num
     *            The object to test
     * 
     * @return true if the object has credential namespaces, false otherwise.
     */
    public boolean objectHasCredentialNamespaces(int object_num) throws CMCacheException
    {
        // Any positive value counts as true.
        return CMCacheQueryIntProperty(CacheInstanceHandle_, object_num, CMCache.QPROPERTY_HASCREDNAMESPACES) > 0;
    }
 
    /**
     * returns the object burst status in a query
     * 
     */
    public int objectIsBurstOutput(int object_num) throws CMCacheException
    {
        // Returns the raw integer value rather than a boolean, so callers can tell apart more than
        // two states.
        return CMCacheQueryIntProperty(CacheInstanceHandle_, object_num, CMCache.QPROPERTY_ISBURSTOUTPUT);
    }

    /**
     * Do a single level query string property operation
     * 
     * @param object_num
     *            The object to test
     * @param prefered_locales
     *            The preferred locales
     * 
     * @return The object's name
     */
    public String objectName(int object_num, int[] prefered_locales) throws CMCacheException
    {
        return CMCacheQueryStringProperty(CacheInstanceHandle_, object_num, CMCache.QPROPERTY_NAME, prefered_locales);
    }

    /**
     * Do a single level query int property operation
     * 
     * @param object_num
     *            The object to test
     * 
     * @return The object's parent
     */
    public int objectParent(int object_num) throws CMCacheException
    {
        return CMCacheQueryIntProperty(CacheInstanceHandle_, object_num, CMCache.QPROPERTY_PARENT);
    }

    /**
     * Do a single level query path operation
     * 
     * @param object_num
     *            The object to test
     * @param locales
     *            The preferred locales
     * 
     * @return The object path
     */
    public String objectPath(int object_num, int[] locales) throws CMCacheException
    {
        return CMCacheQueryPath(CacheInstanceHandle_, object_num, locales);
    }

    /**
     * Do a single level query string property operation
     * 
     * @param object_num
     *            The object to test
     * @param locales
     *            The preferred locales
     * 
     * @return The object's search path
     */
    public String objectSearchPath(int object_num, int[] locales) throws CMCacheException
    {
        return CMCacheQueryStringProperty(CacheInstanceHandle_, object_num, CMCache.QPROPERTY_SEARCHPATH, locales);
    }

    /**
     * Release the query instance handle
     */
    public void release() throws CMCacheException
    {
        try
        {
            // Only a live handle is passed to the native release, which makes a second release a
            // no-op.
            if (this.isValid())
            {
                CMCacheQueryRelease(CacheInstanceHandle_);
            }
        }
        catch (Throwable ex)
        {
            // Release errors are logged and never thrown, so cleanup and finalize cannot fail
            // because of them.
            CMIndications.logException(ex);
        }
        finally
        {
            // Always invalidates the handle, even if the native release failed, so the handle
            // cannot be released twice.
            CacheInstanceHandle_ = -1;
            // Only the object list is dropped; the cached class ids stay as they were.
            resultObjects_ = null;
        }
    }

    /**
     * Get the class ids of the query results.
     * 
     * @return The array of class ids for the result set
     */
    public int[] resultClassIds() throws CMCacheException
    {
        // Cached after the first call and cleared only by trimObjects.
        if (resultClassIds_ == null)
        {
            resultClassIds_ = CMCacheQueryResultClasses(CacheInstanceHandle_);
        }

        return resultClassIds_;
    }

    /**
     * Obtain the list of objects from the query instance handle
     */
    public int[] resultObjects() throws CMCacheException
    {
        // Flags of 0 ask for the results without extra filtering; the array is cached until a trim
        // or release.
        if (resultObjects_ == null)
        {
            resultObjects_ = CMCacheQueryResults(CacheInstanceHandle_, QRESULTS_ENDOBJECTS);
        }

        return resultObjects_;
    }

    /**
     * Trim the query results to be within the specified range
     * 
     * @param object_first
     *            The first object to include in the results.
     * @param object_last
     *            The last object to include in the results.
     */
    public void trimObjects(int object_first, int object_last) throws CMCacheException
    {
        // Force the result objects to get reloaded.
        resultObjects_ = null;
        // The class ids and distinct classes must be cleared as well, or they would describe the
        // untrimmed results.
        resultClassIds_ = null;
        resultDistinctClasses_ = null;

        // The caches are cleared before trimming, so they are reloaded even if the trim throws.
        CMCacheQueryTrim(CacheInstanceHandle_, object_first, object_last);
    }

// overrides
    public void finalize() throws Throwable
    {
        // Frees the query handle if the caller never released it; release is safe to call more
        // than once.
        this.release();
    }

// private methods
    /*
     * Get any selection info from the result objects.
     */
    private void getSelectionInfo() throws CMCacheException, CMException
    {
        // Layout: info[0] holds flag bits and the remaining entries are the distinct class ids.
        // For example, [3, 12, 40] means policies and burst output, with classes 12 and 40.
        int[] info = CMCacheQueryResultInfo(CacheInstanceHandle_);
        // The store is fetched even when the info array is null or empty.
        CMStore store = CMExecutionContext.get().getStore();

        // Create the get objectclasses object
        CMObjectClasses classes = store.getObjectClasses();

        if (info != null && info.length > 0)
        {
            // Load the class structures based on the class ids
            if (info.length > 1)
            {
                // One entry fewer than info, since the first element holds the flags.
                resultDistinctClasses_ = new CMObjectClass[info.length - 1];
                for (int i = 1; i < info.length; i++)
                {
                    // Entry i of info maps to slot i - 1 of the class array.
                    resultDistinctClasses_[i - 1] = classes.getClassByID(info[i]);
                }
            }

            // Bit 1 means at least one selected object has a policy.
            if ((info[0] & 1) != 0)
            {
                selectionHasPolicies = true;
            }

            // Bit 2 means at least one selected object is burst output.
            if ((info[0] & 2) != 0)
            {
                selectionIsBurstOutput = true;
            }
        }
    }
    
}
