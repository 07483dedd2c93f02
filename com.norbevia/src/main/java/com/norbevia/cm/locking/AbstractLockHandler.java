/*
 * Base lock handler that leaves the low-level LM* primitives to subclasses: initialization, handle
 * allocation and release, and lock acquisition by query path, cache IDs or cache entries. It
 * supplies the three acquireLocks wrappers. Each wrapper records start ticks, stores the lock type
 * on the CMLockManagerContext, calls the matching LMAcquireLocks, then marks the context as
 * holding locks, taking exclusivity from the lock type just stored. The path wrapper also flags
 * the store path and turns the returned query handle into a CMCacheQueryInstance. Every wrapper
 * ends with an optional perf alarm gated by AdvancedSettings.CMLOCKHANDLER_PERFALARM_THRESHOLD.
 */
package com.norbevia.cm.locking;

import com.norbevia.cm.cache.entry.CacheEntry;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMPerfAlarm;

public abstract class AbstractLockHandler implements ILockHandler {

    @Override
    public abstract int LMInitialize(boolean acquireppmutex)
        throws CMLockHandlerDenied, CMCacheException;

    @Override
    public abstract int LMAllocateHandle()
        throws CMLockHandlerDenied, CMCacheException;

    @Override
    public abstract void LMReleaseAllLocks(int iHandleToFree)
        throws CMLockHandlerDenied, CMCacheException;

    @Override
    public abstract void LMReleaseHandle(int iHandleToFree)
        throws CMLockHandlerDenied, CMCacheException;

    @Override
    public abstract void LMFinishedProtectedMutex(int iHandle)
        throws CMLockHandlerDenied, CMCacheException;

    @Override
    public abstract boolean LMHasExclusiveLocks(int iHandle)
        throws CMCacheException;

    @Override
    public abstract int LMAcquireLocks(
        String sCacheQueryPath,
        int iLockType,
        int iHandle)
        throws CMLockHandlerDenied, CMCacheException;

    @Override
    public abstract int LMAcquireLocks(
        int[] cacheIDs,
        int iLockType,
        int iHandle)
        throws CMLockHandlerDenied, CMCacheException;

    @Override
    public abstract int LMAcquireLocks(
        Iterable<CacheEntry> entries,
        int iLockType,
        int iHandle)
        throws CMLockHandlerDenied, CMCacheException;

    /**
     * Resolves the handle returned by the path-based LMAcquireLocks; the path wrapper calls it
     * only after locks are acquired and the context is updated.
     */
    @Override
    public abstract CMCacheQueryInstance getCacheQueryInstance(int iQueryHandle);

    @Override
    public CMCacheQueryInstance acquireLocks(
        CMLockManagerContext ctx,
        ICMStorePath query,
        int lockType,
        int iHandle)
        throws CMLockHandlerDenied, CMCacheException, CMException {

        // ------------------------------------------------------------------------
        //
        // *** PERF ALARM ***
        //
        // see: AdvancedSettings.CMLOCKHANDLER_PERFALARM_THRESHOLD
        //
        // ------------------------------------------------------------------------

        long                    nOpStart = CMPerfAlarm.getSystemTicks();

        // This must come before the acquisition and the setHasAcquiredLocks call below, because
        // ctx.isCurrentLockTypeExclusive reads this value back to decide whether the held locks
        // count as exclusive.
        ctx.setCurrentLockType(lockType);

        // Get the cache query path
        String sCacheQueryPath = query.getCacheQueryPath();

        // Call the implementation method
        int queryHandle = LMAcquireLocks(sCacheQueryPath, lockType, iHandle);

        // Set the store path to indicate that locks have been acquired on it &
        // the Lock Manager & the lock handler to indicate that they are
        // currently protected by locks.
        query.setLocksHaveBeenObtained();
        // Reached only if LMAcquireLocks returns normally; when it throws, the lock type set above
        // stays on the context, but neither the path nor the context is marked as locked and no
        // alarm check runs.
        ctx.setHasAcquiredLocks(true, ctx.isCurrentLockTypeExclusive());

        // load the CacheQueryInstance
        CMCacheQueryInstance    ret = getCacheQueryInstance(queryHandle);

        // ------------------------------------------------------------------------
        //
        // *** PERF ALARM ***
        //
        // see: AdvancedSettings.CMLOCKHANDLER_PERFALARM_THRESHOLD
        //
        // ------------------------------------------------------------------------
        long                    threshold = AdvancedSettings.CMLOCKHANDLER_PERFALARM_THRESHOLD;
        // A threshold of zero or less turns the alarm off. The timed span runs from nOpStart
        // through lock acquisition, the context updates and getCacheQueryInstance, and the query
        // object is passed as the alarm's argument.
        if (threshold > 0) {
            CMPerfAlarm.alarmTicksNow1Arg(
                nOpStart,
                threshold,
                "CMLockHandler", "acquireLocks",
                query);

        }

        return ret;
    }

    @Override
    public boolean acquireLocks(
        CMLockManagerContext ctx, int[] cacheIDs, int lockType, int iHandle)
        throws CMLockHandlerDenied, CMCacheException, CMException {
        // ------------------------------------------------------------------------
        //
        // *** PERF ALARM ***
        //
        // see: AdvancedSettings.CMLOCKHANDLER_PERFALARM_THRESHOLD
        //
        // ------------------------------------------------------------------------

        long                    nOpStart = CMPerfAlarm.getSystemTicks();

        // Same order as the path overload: the lock type goes on the context first so the
        // exclusivity check after acquisition sees it.
        ctx.setCurrentLockType(lockType);

        // Call the implementation method
        LMAcquireLocks(cacheIDs, lockType, iHandle);

        // Set the Lock Manager & the lock handler to indicate that they are
        // currently protected by locks.
        ctx.setHasAcquiredLocks(true, ctx.isCurrentLockTypeExclusive());

        // ------------------------------------------------------------------------
        //
        // *** PERF ALARM ***
        //
        // see: AdvancedSettings.CMLOCKHANDLER_PERFALARM_THRESHOLD
        //
        // ------------------------------------------------------------------------
        long                    threshold = AdvancedSettings.CMLOCKHANDLER_PERFALARM_THRESHOLD;
        // The int result of LMAcquireLocks is discarded in this overload, and the alarm gets the
        // fixed label "int[]" instead of the IDs themselves.
        if (threshold > 0) {
            CMPerfAlarm.alarmTicksNow1Arg(
                nOpStart,
                threshold,
                "CMLockHandler", "acquireLocks",
                "int[]");

        }

        // Always true once reached; a failed acquisition shows up only as one of the declared
        // exceptions, never as false.
        return true;
    }

    @Override
    public boolean acquireLocks(
        CMLockManagerContext ctx, Iterable<CacheEntry> entries,
        int lockType, int iHandle)
        throws CMLockHandlerDenied, CMCacheException, CMException {
        // ------------------------------------------------------------------------
        //
        // *** PERF ALARM ***
        //
        // see: AdvancedSettings.CMLOCKHANDLER_PERFALARM_THRESHOLD
        //
        // ------------------------------------------------------------------------

        long                    nOpStart = CMPerfAlarm.getSystemTicks();

        ctx.setCurrentLockType(lockType);

        // Call the implementation method
        LMAcquireLocks(entries, lockType, iHandle);

        // Set the Lock Manager & the lock handler to indicate that they are
        // currently protected by locks.
        ctx.setHasAcquiredLocks(true, ctx.isCurrentLockTypeExclusive());

        // ------------------------------------------------------------------------
        //
        // *** PERF ALARM ***
        //
        // see: AdvancedSettings.CMLOCKHANDLER_PERFALARM_THRESHOLD
        //
        // ------------------------------------------------------------------------
        long                    threshold = AdvancedSettings.CMLOCKHANDLER_PERFALARM_THRESHOLD;
        // The entries overload has no store path to flag, and its alarm argument is the fixed
        // label "Iterable<CacheEntry>".
        if (threshold > 0) {
            CMPerfAlarm.alarmTicksNow1Arg(
                nOpStart,
                threshold,
                "CMLockHandler", "acquireLocks",
                "Iterable<CacheEntry>");

        }

        return true;
    }

    @Override
    public int getCurrentHandle()
        throws CMException {
        // Uses no state of this handler and delegates to CMLockManager's static lookup, so
        // subclasses report the same current handle unless they override this.
        return com.norbevia.cm.locking.CMLockManager.getCurrentLockHandlerHandle();
    }

}
