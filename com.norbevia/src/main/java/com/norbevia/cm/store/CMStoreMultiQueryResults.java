/*
 * Presents several query results as one forward cursor. Callers add child results in order and
 * call fixate to refuse further adds, then iterate with next, which drains each child in turn.
 * Every per-row accessor forwards to the child currently being read. reset, rewind and release act
 * on every child and move the cursor back to before the first child; release also drops the
 * children.
 */
package com.norbevia.cm.store;

import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.path.ICMStorePath;

import java.util.ArrayList;

/**
 * Implementation of CMStoreQueryResults for multiple internal
 * CMStoreQueryResult objects. This is used in search queries
 * that return results from multiple storepaths.
 *
 */
public final class CMStoreMultiQueryResults implements CMStoreCompoundResults
{

    /**
     * Used only by getStore. Row data always comes from the children.
     */
    private CMStore store_;
    /**
     * Set by fixate and checked only by add. It is never cleared, not even by release or reset.
     */
    private boolean bClosed = false;
    /**
     * Children in insertion order. release replaces this with an empty list, so next returns false
     * after a release.
     */
    private ArrayList<CMStoreQueryResults> resultArray_ = null;
    /**
     * Index of the child being read; -1 means no child has been entered yet.
     */
    private int idx_ = -1;
    /**
     * This is null between children. The accessors dereference it without a check, so calling one
     * before next returns true, or after next returns false, throws NullPointerException.
     */
    private CMStoreQueryResults currResults_ = null;
    
    public CMStoreMultiQueryResults(CMStore store)
    {
        store_ = store;
        resultArray_ = new ArrayList<CMStoreQueryResults>();
    }
    
    /**
     * @see CMStoreCompoundResults#add
     */
    public void add(ICMStorePath qPath, CMStoreQueryResults results) throws CMException
    {
        // qPath is ignored and the child is appended at the end. A null child is accepted here and
        // fails only when next reaches it.
        if(bClosed)
            throw new IllegalStateException("Attempted to add results to a closed result set");
        resultArray_.add(results);
    }
    
    /**
     * @see CMStoreCompoundResults#fixate
     */
    public void fixate()
    {   
        bClosed = true;
    }

    /**
     * @see com.norbevia.cm.store.CMStoreQueryResults#next()
     */
    public boolean next() throws CMException
    {
        if(currResults_ == null)
        {
            // Example with two children: idx_ goes -1, 0, 1. Once idx_ is 1, idx_+1 is 2, which is
            // not below size 2, so iteration ends.
            if(idx_+1 >= resultArray_.size())
            {
                return false;
            }
            else
            {
                idx_++;
                currResults_ = resultArray_.get(idx_);
            }
        }
        
        if(currResults_.next())
            return true;
        else
        {
            currResults_ = null;
            // Recurses to enter the next child, once for each consecutive empty child. With
            // children holding 0, 0 and 3 rows, the first call recurses twice and then returns the
            // third child's first row.
            return next();
        }
    }

    /**
     * @see com.norbevia.cm.store.CMStoreQueryResults#getValue(int)
     */
    public Object getValue(int index) throws CMException
    {
        return currResults_.getValue(index);
    }

    /**
     * @see com.norbevia.cm.store.CMStoreQueryResults#getValue(CMProperty)
     */
    public Object getValue(CMProperty prop) throws CMException
    {
        return currResults_.getValue(prop);
    }

    /**
     * @see com.norbevia.cm.store.CMStoreQueryResults#wasAcquired()
     */
    public boolean wasAcquired()
    {
        return currResults_.wasAcquired();
    }

    /**
     * @see com.norbevia.cm.store.CMStoreQueryResults#getObjectID()
     */
    public int getObjectID()
    {
        return currResults_.getObjectID();
    }

    /**
     * @see com.norbevia.cm.store.CMStoreQueryResults#getPath()
     */
    public String getPath()
    {
        return currResults_.getPath();
    }

    /**
     * @see com.norbevia.cm.store.CMStoreQueryResults#getSearchPath()
     */
    public String getSearchPath()
    {
        return currResults_.getSearchPath();
    }

    /**
     * @see com.norbevia.cm.store.CMStoreQueryResults#getParentSearchPath()
     */
    public String getParentSearchPath()
    {
        return currResults_.getParentSearchPath();
    }

    /**
     * @see com.norbevia.cm.store.CMStoreQueryResults#getParentObjectID()
     */
    public int getParentObjectID()
    {
        return currResults_.getParentObjectID();
    }

    /**
     * @see com.norbevia.cm.store.CMStoreQueryResults#getTenantID()
     */
    public int getTenantID()
    {
        return currResults_.getTenantID();
    }

    /**
     * @see com.norbevia.cm.store.CMStoreQueryResults#getSecurityReference()
     */
    public String getSecurityReference()
    {
        return currResults_.getSecurityReference();
    }

    /**
     * @see com.norbevia.cm.store.CMStoreQueryResults#getAncestors()
     */
    public CMAncestors getAncestors()
    {
        return currResults_.getAncestors();
    }

    /**
     * @see com.norbevia.cm.store.CMStoreQueryResults#getName()
     */
    public String getName()
    {
        return currResults_.getName();
    }

    /**
     * @see com.norbevia.cm.store.CMStoreQueryResults#getObjectClass()
     */
    public CMObjectClass getObjectClass()
    {
        return currResults_.getObjectClass();
    }

    /**
     * @see com.norbevia.cm.store.CMStoreQueryResults#hasPermission()
     */
    public boolean hasPermission(String sAction)
    {
        return currResults_.hasPermission(sAction);
    }

    /**
     * @see com.norbevia.cm.store.CMStoreQueryResults#hasExternalProperty()
     */
    public boolean hasExternalProperty(CMProperty prop)
    {
        return currResults_.hasExternalProperty(prop);
    }

    /**
     * @see com.norbevia.cm.store.CMStoreQueryResults#getState()
     */
    public int getState()
    {
        return currResults_.getState();
    }

    /**
     * @see com.norbevia.cm.store.CMStoreQueryResults#exclude()
     */
    public void exclude()
    {
        currResults_.exclude();
    }

    /**
     * Resets the internal enumeration of objects.
     * @see com.norbevia.cm.store.CMStoreQueryResults#reset()
     */
    public void reset()
    {
        // Resets every child, not only the ones already read, then restarts enumeration from the
        // first child.
        for(CMStoreQueryResults rs : resultArray_)
        {
            rs.reset();
        }
        idx_ = -1;
        currResults_ = null;
    }
        
    /**
     * @see com.norbevia.cm.store.CMStoreQueryResults#release()
     */
    public void release()
    {
        for(CMStoreQueryResults rs : resultArray_)
        {
            rs.release();
        }
        // A fresh list is assigned instead of clearing the old one. bClosed stays unchanged, so
        // after fixate any later add still throws.
        resultArray_ = new ArrayList<CMStoreQueryResults>();
        idx_ = -1;
        currResults_ = null;
    }
    
    /**
     * @see com.norbevia.cm.store.CMStoreQueryResults#rewind()
     */
    public void rewind() throws CMException
    {
        for(CMStoreQueryResults rs : resultArray_)
        {
            rs.rewind();
        }
        idx_ = -1;
        currResults_ = null;
    }

    /**
     * @see com.norbevia.cm.store.CMStoreQueryResults#supportsRewind()
     */
    public boolean supportsRewind()
    {
        // If all underlying results have this, then true, otherwise false
        for(CMStoreQueryResults rs : resultArray_)
        {
            // An empty result list yields true, because no child refuses.
            if(!rs.supportsRewind())
                return false;
        }
        return true;
    }

    /**
     * @see com.norbevia.cm.store.CMStoreQueryResults#supportsSkipObjects()
     */
    public boolean supportsSkipObjects()
    {
        // Fixed at false whatever the children support, since skipping across child boundaries is
        // not handled here.
        return false;
    }

    /**
     * @see com.norbevia.cm.store.CMStoreQueryResults#getStore()
     */
    public CMStore getStore()
    {
        return store_;
    }
}
