/*
 * Presents the IDs of just-added objects as a query result cursor: next() steps through the stored
 * ID array and sets the current object ID, and the name, search path, security reference, class,
 * tenant, parent and ancestor getters look that ID up in the store's cache. Property values and
 * external property checks cannot be read and throw IllegalStateException, rewind is unsupported,
 * and permission checks always answer false. Getters that test for a negative ID return null or 0
 * until the first successful next().
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;

/**
 * Query results over the IDs of added objects. The object information
 * is taken from the cache of the store; property values cannot be read.
 */

public class CMDbStoreAddResults implements CMStoreQueryResults 
{

    private CMDbStore store_;
    /**
     * Stays -1 until next() succeeds; reset() and release() rewind only index_, so this keeps the
     * last ID until next() is called again.
     */
    private int objectId_ = -1;
    /**
     * Elements returned in order by next(); the array constructor stores the caller's array
     * reference, and a null array makes next() return false at once.
     */
    private int objectIds_[];
    private int index_;

    public CMDbStoreAddResults(CMDbStore store, int objectId) {

        objectIds_ = new int[1];
        objectIds_[0] = objectId;
        store_= store;
        objectId_ = -1; // illegal value
        index_ = -1; // illegal value
    }

    public CMDbStoreAddResults(CMDbStore store, int objectIds[]) {

        objectIds_ = objectIds;
        store_= store;
        objectId_ = -1; // illegal value
        index_ = -1; // illegal value
    }

    public boolean next() throws CMException {

       // index_ starts at -1, so the first call reads element 0; with IDs {7, 9} the calls return
       // true (ID 7), true (ID 9), then false, leaving objectId_ at 9.
       index_++;

       if (objectIds_ != null && index_ < objectIds_.length) {

           objectId_ = objectIds_[index_];
           return true;
       }

       return false;
    }
    
    public Object getValue(int index) throws CMException {

        throw new IllegalStateException("getValue cannot be called on CMDbStoreAddResults");
    }
    
    public Object getValue(CMProperty prop) throws CMException {

        throw new IllegalStateException("getValue cannot be called on CMDbStoreAddResults");
    }
    
    public boolean wasAcquired() {
        return false;
    }

    public int getObjectID() {

        return objectId_;
    }
    
    public String getPath() {
        return null;
    }

    public String getSearchPath() {

        if (objectId_ < 0)
            return null;

        // Any exception from the cache lookup is turned into a null result rather than propagated.
        try {
            return store_.getCache().CMCacheGetSearchPath(objectId_, CMDbStoreCacheUtil.getCacheSearchLocales());
        } catch(Exception ex) {
            return null;
        }
    }
    
    public String getSecurityReference() {

        if (objectId_ < 0)
            return null;

        try {
            return store_.getCache().CMCacheGetSecurityReference(objectId_);
        } catch (Exception ex) {
            return null;
        }        
    }
    
    public int getParentObjectID()
    {
        // 5 is the parent property
        int parentID = store_.getCache().CMCacheGetIntegerProperty(objectId_, 5);

        return parentID;
    }

    public String getParentSearchPath() {

        try {
            // Cache lookups here are logged rather than swallowed silently; a CMCacheException is
            // wrapped with the cmErrCacheAddRollBack key first, and both failure paths fall
            // through to return null.
            int parentID = store_.getCache().CMCacheGetIntegerProperty(objectId_, 5);
            return store_.getCache().CMCacheGetSearchPath(parentID, CMDbStoreCacheUtil.getCacheSearchLocales());
        } catch (CMCacheException e) {
            CMException cmex = new CMException(e, "cmErrCacheAddRollBack", new CMException.Parm[]{new CMException.Parm("Location", "CacheObjects.getSearchPath")});
            CMIndications.logException(cmex);
        } catch (CMException e) {
            CMIndications.logException(e);
        }

        return null;
    }

    public String getName() {

        if (objectId_ < 0)
            return null;

        try {
            return store_.getCache().CMCacheGetName(objectId_, CMDbStoreCacheUtil.getCacheSearchLocales());
        } catch (Exception ex) {
            return null;
        }
    }
    
    public CMObjectClass getObjectClass() {

        if (objectId_ < 0)
            return null;

        try {
            // The cached class ID is resolved to a class object through the store's class
            // registry; a failure in either step yields null.
            int classId = store_.getCache().CMCacheGetClass(objectId_);
            return store_.getObjectClasses().getClassByID(classId);
        } catch (Exception ex) {
            return null;
        }
        
    }

    public int getTenantID() {

        if (objectId_ < 0)
            return 0;

        return store_.getCache().CMCacheGetTenantID(objectId_);
    }

    public boolean hasPermission(String permission) {

        return false;
    }

    public boolean hasExternalProperty(CMProperty property) 
    {
        throw new IllegalStateException("hasExternalProperty cannot be called on CMDbStoreAddResults");
    }
    
    public int getState() {

        return 0;
    }
    
    public void exclude() {

    }
    
    public void reset() {

        // Only the position is rewound, so the following next() starts again at the first ID.
        index_ = -1;
    }

    public void release() {

        index_ = -1;
    }

    public void rewind()
    {
        throw new UnsupportedOperationException();
    }

    public boolean supportsRewind()
    {
        return false;
    }

    public CMAncestors getAncestors()
    {
        try {
            // Both cache and CM failures yield null instead of an exception.
            return store_.getCache().getAncestors(objectId_, CMDbStoreCacheUtil.getCacheSearchLocales());
        } catch (CMCacheException ex) {
            return null;
        } catch (CMException ex) {
            return null;
        }
    }

    public boolean supportsSkipObjects() 
    {
        return false;
    }

	public CMStore getStore() 
	{
		return store_;
	}
}
