/*
 * Tracks the locks that one lock handler holds on one cache entry and keeps the entry's shared
 * totals in step with them. The cache entry stores the combined state of all handlers: a flag each
 * for exclusive and child-mutex locks, and counts for shared, shared-descendant and
 * shared-exclusive-descendant locks. This object keeps this handler's share of each.
 * acquireLockType first checks the entry, and for some types its ancestors, for locks held by
 * other handlers, then raises both the entry state and the own count. releaseLockType and
 * releaseAllLocks take the own counts back off the entry. The ancestor checks look up this
 * handler's own entries for the ancestors through handle_.
 */
package com.norbevia.cm.cache;

import com.norbevia.cm.cache.entry.CacheEntry;
import com.norbevia.cm.locking.CMLockHandlerDenied;

/**
 * 
 * An entry in a LockHandler's list of locks, holding the lock counts this handler has on one cache entry.
 *
 */
class LockHandlerObjectID_ListEntry
{
    // error codes for messages that can be logged
    static final String codeErrLockHandlerInvalidState = "cmErrLockHandlerInvalidState"; //$NON-NLS-1$
    static final String codeLockHandlerState = "cmLockHandlerState"; //$NON-NLS-1$
    static final String codeLockManagerObjectIsLocked = "cmLMObjectIsLocked"; //$NON-NLS-1$
    static final String codeLMUnexpectedUnlockX = "cmLMUnexpectedUnlockX"; //$NON-NLS-1$
    static final String codeLMUnexpectedUnlockShared = "cmLMUnexpectedUnlockShared"; //$NON-NLS-1$
    static final String codeLMUnexpectedUnlockDescendant = "cmLMUnexpectedUnlockDescendant"; //$NON-NLS-1$
    static final String codeLMUnexpectedUnlockXAncestor = "cmLMUnexpectedUnlockXAncestor"; //$NON-NLS-1$
    static final String codeLockHandlerRemoveHeldLocksBeforeDelete = "cmLockHandlerRemoveHeldLocksBeforeDelete"; //$NON-NLS-1$

    /**
     * Set through init; isDeleted and dump treat -1 as a deleted entry, and searchPath and dump
     * use this id to look the entry up in the global cache.
     */
    public int id; // -1 marks a deleted entry
    public CacheEntry cacheEntry_;
    /**
     * The handle whose list holds this entry; its entries for the ancestors hold this handler's
     * own locks on them.
     */
    private LockHandlerHandle handle_;

    /**
     * The five counters hold only this handler's locks on cacheEntry_. The entry itself holds the
     * totals for every handler, and the "by others" checks compare the two.
     */
    private int sharedLocksCount;
    private int sharedAllDescendantsLocksCount;
    private int sharedExclusiveDescendantLocksCount;
    private int exclusiveLocksCount;
    private int childMutexLocksCount;

    /**
     * Sets only the identity fields. The five counters are not touched here, and resetCounters
     * zeroes them.
     */
    public void init(int id, CacheEntry _cacheEntry, LockHandlerHandle handle)
    {
        this.id = id;
        cacheEntry_ = _cacheEntry;
        handle_ = handle;
    }

    public void resetCounters()
    {
        sharedLocksCount = 0;
        sharedAllDescendantsLocksCount = 0;
        sharedExclusiveDescendantLocksCount = 0;
        exclusiveLocksCount = 0;
        childMutexLocksCount = 0;
    }

    public boolean isDeleted()
    {
        return this.id == -1;
    }

    /**
     * Walks from the parent of cacheEntry_ up to the root and returns true at the first ancestor
     * that someone else holds under lockMask. Each ancestor's totals are compared with this
     * handler's own counts on that ancestor (none where the handle has no entry for it). A root
     * entry has no ancestors, so it returns false.
     */
    protected boolean ancestorsAreLockedByOthers(int lockMask)
    {
        // The loop starts at cacheEntry_ itself and moves to the parent before each check, so the
        // entry's own locks are never tested here.
        CacheEntry entry = cacheEntry_;
        while (!entry.isRoot())
        {
            entry = entry.getParent();

            int ownIdx = handle_.contains(entry.getObjectId());
            // When the handle has no entry for this ancestor, a fresh object with all counts zero
            // is used. Any lock found on that ancestor then counts as held by others.
            LockHandlerObjectID_ListEntry own = (ownIdx == -1) ? new LockHandlerObjectID_ListEntry() : handle_.element_at(ownIdx);
            if (own.cacheEntryIsLockedByOthers(entry, lockMask))
            return true;
        }
        return false;
    }

    protected boolean cacheEntryIsLockedByOthers(int lockMask)
    {
        return cacheEntryIsLockedByOthers(cacheEntry_, lockMask);
    }

    /**
     * Compares the totals stored on entry with this object's own counts. Exclusive and child-mutex
     * locks are flags on the entry, so they count as others' only when this handler holds none.
     * Shared counts belong to others when the total is higher than the own count: a total of 3
     * with an own count of 3 gives false, and an own count of 2 gives true. Each check runs only
     * when its bit is set in lockMask, so ANY_LOCKS (-1, all bits set) tests all five.
     */
    protected boolean cacheEntryIsLockedByOthers(CacheEntry entry, int lockMask)
    {
        if ((0 != (lockMask & LockMasks.EXCLUSIVE)) && entry.getHasExclusiveLock())
        {
            if (0 == exclusiveLocksCount)
            {
                return true;
            }
        }

        if ((0 != (lockMask & LockMasks.SHARED)) && (entry.getSharedLocksCount() > sharedLocksCount))
        {
            return true;
        }
        
        if ((0 != (lockMask & LockMasks.SHARED_EXCL_DESCENDANT)) && (entry.getSharedExclusiveDescendantLocksCount() > sharedExclusiveDescendantLocksCount))
        {
            return true;
        }

        if ((0 != (lockMask & LockMasks.SHARED_DESCENDANT)) && (entry.getSharedAllDescendantsLocksCount() > sharedAllDescendantsLocksCount))
        {
            return true;
        }
        
        if ((0 != (lockMask & LockMasks.CHILD_MUTEX)) && entry.getHasChildMutex())
        {
            if (0 == childMutexLocksCount)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes this handler's whole share off the entry. The flags are cleared only when this handler
     * held them, and each total is reduced by exactly the own count. A deleted entry is skipped.
     */
    public void releaseAllLocks()
    {
        if (isDeleted())
            return;
        
        if (0 < exclusiveLocksCount)
            cacheEntry_.setHasExclusiveLock(false); 
        
        if (0 < childMutexLocksCount)
            cacheEntry_.setHasChildMutex(false);
        
        cacheEntry_.setSharedAllDescendantsLocksCount(cacheEntry_.getSharedAllDescendantsLocksCount() - sharedAllDescendantsLocksCount);
        
        cacheEntry_.setSharedExclusiveDescendantLocksCount(cacheEntry_.getSharedExclusiveDescendantLocksCount() - sharedExclusiveDescendantLocksCount);
        
        cacheEntry_.setSharedLocksCount(cacheEntry_.getSharedLocksCount() - sharedLocksCount);

        resetCounters();
    }

    /**
     * The id parameter hides the field; every caller in this class passes the field id. The
     * resulting path goes into the denial exceptions.
     */
    protected String searchPath(int id)
    {
        return CMCacheJavaImpl.gblCache.getSearchPath(id, null);
    }

    /**
     * Each case runs its conflict check before changing anything, so a denied request throws
     * CMLockHandlerDenied and leaves the entry and the counts unchanged. Granting the lock raises
     * the entry state and the own count together. The return value tells whether this handler
     * holds an exclusive lock on the entry after the call, whatever type was requested. Only types
     * 0, 1, 2, 3 and 6 are accepted; the others throw CacheException.
     */
    public boolean acquireLockType(int lockType, boolean detectDeadLock) throws CMLockHandlerDenied
    {
        switch (lockType)
        {
            case LockTypes.LOCKTYPE_EXCLUSIVE_PARENT :
            {
                throw new CacheException("LockHandler::LockObjEntry", "Invalid lock type EXCLUSIVEPARENT");
            }
            case LockTypes.LOCKTYPE_HAVEBEENACQUIRED :
            {
                throw new CacheException("LockHandler::LockObjEntry", "Invalid lock type HAVEBEENACQUIRED");
            }
            case LockTypes.LOCKTYPE_CHILD_MUTEX :
            {
                // A child mutex conflicts with another handler's child mutex, exclusive lock or
                // shared-descendant lock on this entry, and with another handler's
                // shared-descendant lock on any ancestor.
                if (cacheEntryIsLockedByOthers (LockMasks.CHILD_MUTEX | LockMasks.EXCLUSIVE | LockMasks.SHARED_DESCENDANT) || ancestorsAreLockedByOthers (LockMasks.SHARED_DESCENDANT))
                    throw new CMLockHandlerDenied(false, searchPath(id), codeLockManagerObjectIsLocked);
                cacheEntry_.setHasChildMutex(true);
                childMutexLocksCount++;
                break;
            }
            case LockTypes.LOCKTYPE_SHARED :
            {
                // A shared lock is blocked only by another handler's exclusive lock, so any number
                // of handlers can hold shared locks together.
                if (cacheEntryIsLockedByOthers(LockMasks.EXCLUSIVE))
                    throw new CMLockHandlerDenied(false, searchPath(id), codeLockManagerObjectIsLocked);
                cacheEntry_.setSharedLocksCount(cacheEntry_.getSharedLocksCount() + 1);
                sharedLocksCount++;
                break;
            }
            case LockTypes.LOCKTYPE_SHARED_DESCENDANT :
            {
                // A shared-descendant lock conflicts with another handler's child mutex,
                // shared-exclusive-descendant lock or exclusive lock on this entry.
                if (cacheEntryIsLockedByOthers (LockMasks.CHILD_MUTEX | LockMasks.SHARED_EXCL_DESCENDANT | LockMasks.EXCLUSIVE))
                    throw new CMLockHandlerDenied(false, searchPath(id), codeLockManagerObjectIsLocked);
                cacheEntry_.setSharedAllDescendantsLocksCount(cacheEntry_.getSharedAllDescendantsLocksCount() + 1);
                sharedAllDescendantsLocksCount++;
                break;
            }
            case LockTypes.LOCKTYPE_SHARED_EXCLUSIVE_DESCENDANT :
            {
                // A shared-exclusive-descendant lock conflicts with another handler's
                // shared-descendant lock or exclusive lock. Other handlers'
                // shared-exclusive-descendant locks do not block it.
                if (cacheEntryIsLockedByOthers (LockMasks.SHARED_DESCENDANT | LockMasks.EXCLUSIVE))
                    throw new CMLockHandlerDenied(false, searchPath(id), codeLockManagerObjectIsLocked);
                cacheEntry_.setSharedExclusiveDescendantLocksCount(cacheEntry_.getSharedExclusiveDescendantLocksCount() + 1);
                sharedExclusiveDescendantLocksCount++;
                break;
            }
            case LockTypes.LOCKTYPE_EXCLUSIVE :
            {
                // if an ancestor has a shared descendant lock then we also have a locked by ancestor situation (if it's not ourselves)
                if (cacheEntryIsLockedByOthers (LockMasks.ANY_LOCKS) || ancestorsAreLockedByOthers(LockMasks.SHARED_DESCENDANT))
                    throw new CMLockHandlerDenied(false, searchPath(id), codeLockManagerObjectIsLocked);
                // The entry holds only a flag, so a second exclusive acquire by the same handler
                // raises just the own count, for example to 2. The flag is cleared once that count
                // is back to 0.
                cacheEntry_.setHasExclusiveLock(true); 
                exclusiveLocksCount++;
                break;
            }
            default :
            {
                throw new CacheException("LockHandler::LockObjEntry", "Invalid lock type");
            }
        }
        return (exclusiveLocksCount > 0);
    }

    /**
     * A negative lockCount means "release everything of this type". The own count is taken as the
     * amount, set to zero, and returned. For example, with sharedLocksCount 3 and lockCount -1,
     * the call returns 3 and takes 3 off the entry's shared total. Otherwise the requested amount
     * is subtracted and returned. If the own count would go below zero, CacheException is thrown.
     * If the entry total is smaller than the amount, the error is logged and CMLockHandlerDenied
     * is thrown with true as its first argument.
     */
    public int releaseLockType(int lockType, int lockCount) throws CMLockHandlerDenied
    {
        boolean isDelete = (lockCount < 0) ? true : false;
        switch (lockType)
        {
            case LockTypes.LOCKTYPE_CHILD_MUTEX :
            {
                if (isDelete)
                {
                    lockCount = childMutexLocksCount;
                    childMutexLocksCount = 0;
                }
                else
                {
                    childMutexLocksCount -= lockCount;
                    if (0 > childMutexLocksCount)
                    {
                        throw new CacheException("LockHandler::UnlockObjEntry", "childMutexLocksCount < 0");
                    }
                }

                // The entry flag is cleared only when this handler has no child-mutex locks left.
                // With 2 held and 1 released, the flag stays set.
                if (0 == childMutexLocksCount)
                {
                    cacheEntry_.setHasChildMutex(false); 
                }
                break;
            }
            case LockTypes.LOCKTYPE_SHARED :
            {
                if (isDelete)
                {
                    lockCount = sharedLocksCount;
                    sharedLocksCount = 0;
                }
                else
                {
                    sharedLocksCount -= lockCount;
                    if (0 > sharedLocksCount)
                    {
                        throw new CacheException("LockHandler::UnlockObjEntry", "sharedLocksCount < 0");
                    }
                }

                // The entry total must cover the amount being released. For example, a total of 1
                // with a release of 2 is logged and rejected before the total is changed.
                if (cacheEntry_.getSharedLocksCount() < lockCount)
                {
                    CacheLockHandlerJavaImpl.LogLockErrorMsg(codeLMUnexpectedUnlockShared, id, lockType);
                    throw new CMLockHandlerDenied(true, searchPath(id), codeLMUnexpectedUnlockShared);
                }
                cacheEntry_.setSharedLocksCount(cacheEntry_.getSharedLocksCount() - lockCount);
                break;
            }
            case LockTypes.LOCKTYPE_SHARED_EXCLUSIVE_DESCENDANT :
            {
                if (isDelete)
                {
                    lockCount = sharedExclusiveDescendantLocksCount;
                    sharedExclusiveDescendantLocksCount = 0;
                }
                else
                {
                    sharedExclusiveDescendantLocksCount -= lockCount;
                    if (0 > sharedExclusiveDescendantLocksCount)
                    {
                        throw new CacheException("LockHandler::UnlockObjEntry", "sharedExclusiveDescendantLocksCount < 0");
                    }
                }
                if (cacheEntry_.getSharedExclusiveDescendantLocksCount() < lockCount)
                {
                    CacheLockHandlerJavaImpl.LogLockErrorMsg(codeLMUnexpectedUnlockXAncestor, id, lockType);
                    throw new CMLockHandlerDenied(true, searchPath(id), codeLMUnexpectedUnlockXAncestor);
                }
                cacheEntry_.setSharedExclusiveDescendantLocksCount(cacheEntry_.getSharedExclusiveDescendantLocksCount() - lockCount);
                break;
            }
            case LockTypes.LOCKTYPE_SHARED_DESCENDANT :
            {
                if (isDelete)
                {
                    lockCount = sharedAllDescendantsLocksCount;
                    sharedAllDescendantsLocksCount = 0;
                }
                else
                {
                    sharedAllDescendantsLocksCount -= lockCount;
                    if (0 > sharedAllDescendantsLocksCount)
                    {
                        throw new CacheException("LockHandler::UnlockObjEntry", "sharedAllDescendantsLocksCount < 0");
                    }
                }
                if (cacheEntry_.getSharedAllDescendantsLocksCount() < lockCount)
                {
                    CacheLockHandlerJavaImpl.LogLockErrorMsg(codeLMUnexpectedUnlockDescendant, id, lockType);
                    throw new CMLockHandlerDenied(true, searchPath(id), codeLMUnexpectedUnlockDescendant);
                }
                cacheEntry_.setSharedAllDescendantsLocksCount(cacheEntry_.getSharedAllDescendantsLocksCount() - lockCount);
                break;
            }
            case LockTypes.LOCKTYPE_EXCLUSIVE :
            {
                if (isDelete)
                {
                    lockCount = exclusiveLocksCount;
                    exclusiveLocksCount = 0;
                }
                else
                {
                    // In this case lockCount is not used to decrement: each call removes one
                    // exclusive lock and returns lockCount as it was passed.
                    exclusiveLocksCount--;
                    if (exclusiveLocksCount < 0)
                    {
                        // When releasing one more exclusive lock than this handler holds, the
                        // entry flag is still cleared before the error is thrown.
                        CacheLockHandlerJavaImpl.LogLockErrorMsg(codeLMUnexpectedUnlockX, id, lockType);
                        cacheEntry_.setHasExclusiveLock(false); 
                        throw new CMLockHandlerDenied(true, searchPath(id), codeLMUnexpectedUnlockX);
                    }
                }

                if (0 == exclusiveLocksCount)
                {
                    cacheEntry_.setHasExclusiveLock(false); 
                }
                break;
            }
            default :
            {
                throw new CacheException("LockHandler::UnlockObjEntry", "Invalid lock type specified");
            }
        }
        return lockCount;
    }

    private void dumpExclusiveLock(StringBuffer stream, CacheEntry cacheEntry)
    {
        stream.append("X(");
        stream.append(exclusiveLocksCount);
        stream.append("/");
        stream.append(cacheEntry.getHasExclusiveLock());
        stream.append(")");
    }

    private void dumpExclusiveDescendant(StringBuffer stream, CacheEntry cacheEntry)
    {
        stream.append("SXD(");
        stream.append(sharedExclusiveDescendantLocksCount);
        stream.append("/");
        stream.append(cacheEntry.getSharedExclusiveDescendantLocksCount());
        stream.append(")");
    }

    private void dumpShared(StringBuffer stream, CacheEntry cacheEntry)
    {
        stream.append("S(");
        stream.append(sharedLocksCount);
        stream.append("/");
        stream.append(cacheEntry.getSharedLocksCount());
        stream.append(")");
    }

    private void dumpDescendant(StringBuffer stream, CacheEntry cacheEntry)
    {
        stream.append("SD(");
        stream.append(sharedAllDescendantsLocksCount);
        stream.append("/");
        stream.append(cacheEntry.getSharedAllDescendantsLocksCount());
        stream.append(")");
    }

    private void dumpChildMutex(StringBuffer stream, CacheEntry cacheEntry)
    {
        stream.append("CMUX(");
        stream.append(childMutexLocksCount);
        stream.append("/");
        stream.append(cacheEntry.getHasChildMutex());
        stream.append(")");
    }

    /**
     * Writes one line such as "id=5 type=[X(1/true)S(2/3)] /path". Each section shows this
     * handler's count, then the entry's total or flag. A section is written only when either value
     * is non-zero or set. If the id or path cannot be looked up, "*deleted*" is written instead.
     */
    public void dump(StringBuffer stream)
    {
        if (id == -1)
        {
            stream.append("*deleted*"); 
            return;
        }
        stream.append("id=");
        stream.append(id);
        CacheEntry cacheEntry = null;
        String path = null;
        try
        {
            cacheEntry = CMCacheJavaImpl.gblCache.getObjectWithId(id);
            path = CMCacheJavaImpl.gblCache.getSearchPath(id, null);
        }
        catch(Throwable e){
            stream.append("*deleted*"); //$NON-NLS-1$ 
            return;
        }
        stream.append(" type=[");
        if (0 != exclusiveLocksCount || cacheEntry.getHasExclusiveLock())
        {
            dumpExclusiveLock(stream, cacheEntry);
        }
        if (0 != sharedExclusiveDescendantLocksCount|| 0 != cacheEntry.getSharedExclusiveDescendantLocksCount())
        {
            dumpExclusiveDescendant(stream, cacheEntry);
        }
        if (0 != sharedLocksCount || 0 != cacheEntry.getSharedLocksCount())
        {
            dumpShared(stream, cacheEntry);
        }
        if (0 != sharedAllDescendantsLocksCount || 0 != cacheEntry.getSharedAllDescendantsLocksCount())
        {
            dumpDescendant(stream, cacheEntry);
        }
        if (0 != childMutexLocksCount || cacheEntry.getHasChildMutex())
        {
            dumpChildMutex(stream, cacheEntry);
        }
        stream.append("] ");
        stream.append(path);
    }
    
    /**
     * These getters return this handler's own counts, not the totals stored on the cache entry.
     */
    protected int getSharedLocksCount()
    {
        return sharedLocksCount;
    }
    protected int getChildMutexLocksCount()
    {
        return childMutexLocksCount;
    }

    protected int getSharedAllDescendantsLocksCount()
    {
        return sharedAllDescendantsLocksCount;
    }

    protected int getSharedExclusiveDescendantLocksCount()
    {
        return sharedExclusiveDescendantLocksCount;
    }

    protected int getExclusiveLocksCount()
    {
        return exclusiveLocksCount;
    }
    
    
}
