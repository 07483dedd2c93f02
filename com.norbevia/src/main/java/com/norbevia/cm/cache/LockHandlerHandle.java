/*
 * Tracks the objects that one lock handler holds locks on, as a list of per-object entries
 * searched linearly by id. Add creates an entry the first time it sees an id and acquires the
 * requested lock type through that entry. Remove releases a count of one lock type, and
 * releaseAllLocks or empty discard the whole list. The two flags appear in the dump output.
 */
package com.norbevia.cm.cache;

import com.norbevia.cm.cache.entry.CacheEntry;
import com.norbevia.cm.cache.entry.InvalidCacheEntry;
import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.CMLockHandlerDenied;

import java.util.ArrayList;
import java.util.List;

class LockHandlerHandle {

    public boolean hasExclusiveLocks_;
    public boolean atomicLockComplete_;
    public List<LockHandlerObjectID_ListEntry> objList_;
    public int handlerID_;

    public LockHandlerHandle(int id) {
        initializeX(id);
    }

    private void initializeX(int id) {
        hasExclusiveLocks_ = false;
        atomicLockComplete_ = false;
        objList_ = new ArrayList<LockHandlerObjectID_ListEntry>(100);
        handlerID_ = id;
    }

    public int Add(int id, CacheEntry cacheEntry, int type) throws CMLockHandlerDenied {
        int id_idx;

        // A null or invalid cache entry is skipped without touching the list or the flags, and the
        // current size is still returned.
        if (cacheEntry == null || cacheEntry instanceof InvalidCacheEntry) {
            if (CMIndicationGlobals.bLockManagerLogEnabled) {
                CMIndications.logException("Trace.CM.TLM", 30000,
                        new CacheException("LockHandlerHandle:Add: Invalid cache entry: " + id));
            }
            return objList_.size();
        }

        LockHandlerObjectID_ListEntry entry;
        id_idx = contains(id);
        if (id_idx == -1) {
            id_idx = objList_.size();
            entry = new LockHandlerObjectID_ListEntry();
            entry.init(id, cacheEntry, this);
            entry.resetCounters();
            objList_.add(entry);
        } else {
            entry = objList_.get(id_idx);
        }
        // The flag is replaced by whatever acquireLockType reports for this entry, and
        // atomicLockComplete_ is passed in as it currently stands.
        hasExclusiveLocks_ = entry.acquireLockType(type, atomicLockComplete_);
        return objList_.size();
    }

    public int Remove(int id, int lockType, int lockCount) throws CMLockHandlerDenied {
        int id_idx;
        int numLockCount = 0;

        id_idx = contains(id);

        // An unknown id releases nothing and reports a count of 0.
        if (id_idx == -1) {
            return 0;
        }
        LockHandlerObjectID_ListEntry entry = objList_.get(id_idx);
        numLockCount = entry.releaseLockType(lockType, lockCount);
        return numLockCount;
    }

    public int size() {
        return objList_.size();
    }

    public void releaseAllLocks() {
        Exception excp = null;

        for (int i = 0; i < objList_.size(); i++) {
            LockHandlerObjectID_ListEntry entry = objList_.get(i);
            try {
                // A failing entry does not stop the others from being released. Only the last
                // exception is logged, and only after the list is cleared.
                entry.releaseAllLocks();
            } catch (Exception e) {
                excp = e; // keep the last exception
            }
        }
        objList_.clear();
        if (excp != null) {
            CMIndications.logException(excp);
        }
    }

    public LockHandlerObjectID_ListEntry element_at(int i) {
        return objList_.get(i);
    }

    public int id_at(int i) {
        return objList_.get(i).id;
    }

    /**
     * The slot stays in the list, so size and indexes do not change, but with id -1 contains no
     * longer finds the former id.
     */
    public void markAsDeleted(int i) {
        LockHandlerObjectID_ListEntry item = objList_.get(i);
        item.resetCounters();
        item.id = -1;
        item.cacheEntry_ = null;
    }

    public int contains(int id) {
        for (int i = 0; i < objList_.size(); i++) {
            if (id == objList_.get(i).id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Output looks like flags=[X-] numObjects=2: followed by one indented Lock[i] line per entry,
     * or flags=[--] numObjects=0. when the list is empty.
     */
    public void dump(StringBuffer buf) {
        buf.append("flags=[");
        if (hasExclusiveLocks_)
            buf.append("X");
        else
            buf.append("-");

        if (atomicLockComplete_)
            buf.append("A");
        else
            buf.append("-");
        buf.append("] ");
        buf.append("numObjects=").append(objList_.size());
        if (objList_.size() > 0)
            buf.append(": ").append("\r\n");
        else
            buf.append(".");
        for (int i = 0; i < objList_.size(); i++) {
            LockHandlerObjectID_ListEntry entry = objList_.get(i);
            buf.append("    Lock[").append(i).append("]: ");
            entry.dump(buf);
            if (i + 1 < objList_.size())
                buf.append("\r\n");
        }
    }

    /**
     * Unlike releaseAllLocks, this drops the entries without releasing their locks.
     */
    public void empty() {
        hasExclusiveLocks_ = false;
        atomicLockComplete_ = false;
        objList_.clear();
    }

}
