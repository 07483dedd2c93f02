/*
 * Implements ILockHandler by passing each call to the process-wide ICacheLockHandler held by
 * CacheLockHandlerJavaImpl, which setGlobalLockHandler can replace. Each acquire variant runs
 * inside a shared timer and counts requests and denials per lock type, using counters set up in
 * the constructor. The query-string variant first runs and parses the query through the global
 * cache, then locks its results. It keeps the query handle for the caller only when locking
 * succeeds.
 */
package com.norbevia.cm.locking;

import com.norbevia.cm.cache.CMCacheJavaImpl;
import com.norbevia.cm.cache.CacheAccessMan;
import com.norbevia.cm.cache.CacheLockHandlerJavaImpl;
import com.norbevia.cm.cache.ICacheAccessMan;
import com.norbevia.cm.cache.ICacheLockHandler;
import com.norbevia.cm.cache.entry.CacheEntry;
import com.norbevia.cm.cache.query.CacheQuery;
import com.norbevia.cm.diagnostics.AccumulatingCounter;
import com.norbevia.cm.diagnostics.Counter;
import com.norbevia.cm.diagnostics.Timer;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMCacheQueryInstanceJavaImpl;
import com.norbevia.perfMonitor.PerfCounter;
import com.norbevia.perfMonitor.PerfMonitor;

import java.util.HashMap;
import java.util.Map;

public class LockHandlerJavaImpl extends AbstractLockHandler {

    public static final Counter lockAcquire = new AccumulatingCounter().makeThreadLocal();
    /**
     * Every acquire variant starts this timer and stops it in a finally block, so time is recorded
     * into lockAcquire even when the locks are denied.
     */
    private static final Timer lockAcquireTimer = new Timer(lockAcquire);
    //
    // Lock handler masks.
    //
    public static final int LH_PARENTLOCKSACQUIRED_CHECKPARENTS = 0x00000003;
    /**
     * Keyed by LOCKTYPE_ value and filled only by the constructor, so LOCKTYPE_UNSET and
     * LOCKTYPE_HAVEBEENACQUIRED have no entry and getLockHandlerCounter returns null for them.
     */
    private Map<Integer, LockHandlerCounter> counters = new HashMap<>();

    /**
     * Each registration creates a requested counter and a denied counter in PerfMonitor under the
     * given name.
     */
    public LockHandlerJavaImpl() {
        addCounter(ICMLockManager.LOCKTYPE_EXCLUSIVE, "exclusive");
        addCounter(ICMLockManager.LOCKTYPE_CHILD_MUTEX, "childMutex");
        addCounter(ICMLockManager.LOCKTYPE_EXCLUSIVE_PARENT, "exclusiveParent");
        addCounter(ICMLockManager.LOCKTYPE_PARENT_CHILD_MUTEX, "parentChildMutex");
        addCounter(ICMLockManager.LOCKTYPE_SHARED, "shared");
        addCounter(ICMLockManager.LOCKTYPE_SHARED_DESCENDANT, "sharedDescendant");
        addCounter(ICMLockManager.LOCKTYPE_SHARED_EXCLUSIVE_DESCENDANT, "sharedExclusiveDescendant");
    }

    private void addCounter(int lockKey, String name) {
        counters.put(lockKey, new LockHandlerCounter(name));
    }

    @Override
    public int LMAcquireLocks(String cacheQuery, int iLockType, int iHandle)
            throws CMLockHandlerDenied, CMCacheException {
        int iQueryHandle = -1;
        String strQuery = null;
        CacheQuery query = null;

		// extract query string.
        strQuery = cacheQuery;
        // A null query is rejected before any cache query handle is allocated, so nothing needs
        // releasing on this path.
        if (strQuery == null) {
            throw new CMCacheException("Unknown CMLockHandle LMAcquireLocks in Query, before allocating query (2).");
        }
        // Allocates a cache query handle tied to this lock handle and lock type, checked by a
        // newly built access manager; the next line fetches the query object behind it.
        iQueryHandle = CMCacheJavaImpl.gblCache.query(strQuery, 0, iHandle, iLockType, getSecurityManager());
        query = (CacheQuery) CMCacheJavaImpl.gblCache.getQuery(iQueryHandle);

        // Parse the query.
        lockAcquireTimer.start();
        boolean success = false;
        try {
            // Parsing is skipped when the handle is negative or no query object came back.
            if ((iQueryHandle >= 0) && (query != null)) {
                query.Parse(strQuery, null, 0);
            }

            getLockHandlerCounter(iLockType).requested();

            // Locks every result row of the parsed query, passing the parent-check mask.
            getGlobalLockHandler().acquireLocks(iHandle, query.getResults(), iLockType, LH_PARENTLOCKSACQUIRED_CHECKPARENTS);

            // Set only after the locks are granted; if parsing, counting or acquisition throws,
            // the finally block releases the query handle so it is not left allocated.
            success = true;
        } catch (CMLockHandlerDenied ex) {
            getLockHandlerCounter(iLockType).denied();
            throw ex;
        } finally {
            if (!success) {
                CMCacheJavaImpl.gblCache.releaseQueryHandle(iQueryHandle);
            }

            lockAcquireTimer.stop();
        }

        // Reached only on success, because any exception from the try block leaves the method
        // before this call.
        CMCacheJavaImpl.gblCache.endCacheRead();

        // On success the caller owns this handle and can resolve it through getCacheQueryInstance.
        return iQueryHandle;
    }

    /**
     * Builds a new access manager on each call from the global cache and that cache's AAA
     * provider.
     */
    private ICacheAccessMan getSecurityManager() {
        return new CacheAccessMan(CMCacheJavaImpl.gblCache, CMCacheJavaImpl.gblCache.getAAAProvider());
    }

    LockHandlerCounter getLockHandlerCounter(int lockType) {
        return counters.get(lockType);
    }
    
    @Override
    public int LMAcquireLocks(int[] object_ids, int lockType, int iHandle) throws CMLockHandlerDenied, CMCacheException {
        // A null array is passed on as null with a count of 0 rather than being rejected here.
        int[] pObjects = null;
        int iNumObjects = 0;
        if (object_ids != null) {
            iNumObjects = object_ids.length;
            pObjects = object_ids;
        }
        lockAcquireTimer.start();
        try {
            getLockHandlerCounter(lockType).requested();
            getGlobalLockHandler().acquireLocks(iHandle, pObjects, iNumObjects, lockType, LH_PARENTLOCKSACQUIRED_CHECKPARENTS);
        } catch (CMLockHandlerDenied ex) {
            getLockHandlerCounter(lockType).denied();
            throw ex;
        } finally {
            lockAcquireTimer.stop();
        }
        // The id-array variant creates no query, so there is no handle to return.
        return -1;
    }

    @Override
    public int LMAcquireLocks(Iterable<CacheEntry> iterable, int iLockType, int iHandle)
            throws CMLockHandlerDenied, CMCacheException {
        lockAcquireTimer.start();
        try {
            getLockHandlerCounter(iLockType).requested();
            // Unlike the query and id-array variants, this call passes no parent-check mask.
            getGlobalLockHandler().acquireLocks(iHandle, iterable, iLockType);
        } catch (CMLockHandlerDenied ex) {
            getLockHandlerCounter(iLockType).denied();
            throw ex;
        } finally {
            lockAcquireTimer.stop();
        }
        return -1;
    }

    /**
     * Synchronized on this instance, so allocate, release-all and release-handle calls take turns
     * with each other, but the acquire methods are not synchronized.
     */
    @Override
    public synchronized int LMAllocateHandle() throws CMLockHandlerDenied, CMCacheException {
        return getGlobalLockHandler().allocateHandle();
    }
    
    @Override
    public void LMFinishedProtectedMutex(int iHandle) throws CMLockHandlerDenied, CMCacheException {
        getGlobalLockHandler().finishedProtectedMutex(iHandle);
    }
    
    @Override
    public boolean LMHasExclusiveLocks(int iHandle) throws CMCacheException {
        return getGlobalLockHandler().hasExclLocks(iHandle);
    }

    @Override
    public int LMInitialize(boolean bEnableLogging) throws CMLockHandlerDenied, CMCacheException {
        // Always returns 0; only the global handler's initialize does any work.
        int iMode = 0;
        getGlobalLockHandler().initialize(this, bEnableLogging);
        return iMode;
    }

    @Override
    public synchronized void LMReleaseAllLocks(int iHandle) throws CMLockHandlerDenied, CMCacheException {
        getGlobalLockHandler().releaseAllLocks(iHandle);
    }

    @Override
    public synchronized void LMReleaseHandle(int iHandle) throws CMLockHandlerDenied, CMCacheException {
        getGlobalLockHandler().releaseHandle(iHandle);
    }

    /**
     * The handler is looked up on every call, so a replacement made through setGlobalLockHandler
     * takes effect on the next call.
     */
    ICacheLockHandler getGlobalLockHandler() {
        return CacheLockHandlerJavaImpl.getGlobalLockHandler();
    }

    @Override
    public CMCacheQueryInstance getCacheQueryInstance(int queryHandle) {
        return CMCacheQueryInstanceJavaImpl.getInstance(queryHandle);
    }

    /**
     * Replaces a static handler, so the change reaches every LockHandlerJavaImpl instance, not
     * just this one.
     */
    public void setGlobalLockHandler(ICacheLockHandler handler) {
        CacheLockHandlerJavaImpl.setGlobalLockHandler(handler);
    }

    /**
     * Pairs the requested and denied PerfMonitor counters for one lock type.
     */
    class LockHandlerCounter {

        private PerfCounter requested;
        private PerfCounter denied;
        private String name;

        public LockHandlerCounter(String name) {
            this.name = name;
            // Counter names follow the form com.norbevia.cm.locking.requested.<name>, for example
            // ...requested.exclusive.
            requested = PerfMonitor.getCounter("com.norbevia.cm.locking.requested." + name, "The number of " + name + " locks requested", 6);
            denied = PerfMonitor.getCounter("com.norbevia.cm.locking.denied." + name, "The number of " + name + " locks denied", 6);
        }

        public void requested() {
            requested.incr();
        }

        public void denied() {
            denied.incr();
        }

        String getName() {
            return name;
        }

        PerfCounter getRequestedCounter() {
            return requested;
        }

        PerfCounter getDeniedCounter() {
            return denied;
        }
    }
}
