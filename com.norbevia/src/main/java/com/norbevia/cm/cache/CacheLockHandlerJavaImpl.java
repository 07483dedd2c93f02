package com.norbevia.cm.cache;

import com.norbevia.cm.cache.entry.CacheEntry;
import com.norbevia.cm.locking.AbstractLockHandler;
import com.norbevia.cm.locking.CMLockHandlerDenied;
import com.norbevia.cm.locking.LockHandlerJavaImpl;
import com.norbevia.cm.server.AdvancedSettings;

/**
 * Lock manager over a tree of cache entries: every primary lock also puts a lock on each ancestor
 * up to the root, and all locks are recorded in a LockHandlerHandle looked up by integer id.
 */
public class CacheLockHandlerJavaImpl implements com.norbevia.cm.cache.ICacheLockHandler {

  static final int LH_INVALID_LOCKHANDLE = -1;           // Invalid lock handler handle

  static final int LH_DELETED_OBJECTID = -1;

  static final int LH_REMOVE_ALL_LOCKS = -1;

  /**
   * Static, so the last call to initialize sets logging for every instance, including the global
   * one.
   */
  protected static boolean bLog_ = false;  // Indicates if locks are logged

  // Ptr to global instance of CacheLockHandlerJavaImpl object
  private static com.norbevia.cm.cache.ICacheLockHandler gblLockHandler = new com.norbevia.cm.cache.CacheLockHandlerJavaImpl ();
  // Ptr to instance of LockHandlerJavaImpl object
  private AbstractLockHandler   lockHandler_ = new LockHandlerJavaImpl();

  protected LockHandleCache        handleCache_;

  final String codeErrLockHandlerInvalidState       = "cmErrLockHandlerInvalidState";
  final String codeLockHandlerState                 = "cmLockHandlerState";
  final String codeLockManagerObjectIsLocked        = "cmLMObjectIsLocked";
  final String codeLMUnexpectedUnlockX              = "cmLMUnexpectedUnlockX";
  final String codeLMUnexpectedUnlockShared         = "cmLMUnexpectedUnlockShared";
  final String codeLMUnexpectedUnlockDescendant     = "cmLMUnexpectedUnlockDescendant";
  final String codeLMUnexpectedUnlockXAncestor      = "cmLMUnexpectedUnlockXAncestor";
  final String codeLockHandlerRemoveHeldLocksBeforeDelete    = "cmLockHandlerRemoveHeldLocksBeforeDelete";

  /**
   * Logs only when both the global cache log and bLog_ are on; the search path lookup is skipped
   * otherwise.
   */
  private static void LogLockMsg (String msgCode, int id)
  {
    if (com.norbevia.cm.cache.CCacheLog.getGlobalCCacheLog().isLoggingEnabled() && bLog_ == true) {
      String pPath = com.norbevia.cm.cache.CMCacheJavaImpl.gblCache.getSearchPath(id, null);
      com.norbevia.cm.cache.CCacheLog.getGlobalCCacheLog().logJavaMsgString (msgCode, "Path", pPath, true);
    }
  }


  public static void LogLockErrorMsg (String msgCode, int id, int type)
  {
    if (com.norbevia.cm.cache.CCacheLog.getGlobalCCacheLog().isLoggingEnabled() && bLog_ == true) {
      String mode = getTypeStr(type);
      String pPath = com.norbevia.cm.cache.CMCacheJavaImpl.gblCache.getSearchPath(id, null);
      com.norbevia.cm.cache.CCacheLog.getGlobalCCacheLog().logJavaMsg2Strings (msgCode, "Path", pPath, "Mode", mode, true);
    }
  }


  /**
   * Lock types 0 to 3 and 6 map to a message code; any other type leaves msg null and passes null
   * to LogLockMsg.
   */
  public static void LogLock (int id, int type)
  {
    String msg = null;

    switch (type) {
    case LockTypes.LOCKTYPE_SHARED:   // shared
      msg = "cmLockHandlerLockShared";
      break;
    case LockTypes.LOCKTYPE_SHARED_DESCENDANT:   // shared descendant
      msg = "cmLockHandlerLockSharedDescendant";
      break;
    case LockTypes.LOCKTYPE_SHARED_EXCLUSIVE_DESCENDANT:   // shared for descendant exclusive
      msg = "cmLockHandlerLockSharedExclusiveDescendant";
      break;
    case LockTypes.LOCKTYPE_EXCLUSIVE:   // exclusive
      msg = "cmLockHandlerLockExclusive";
      break;
    case LockTypes.LOCKTYPE_CHILD_MUTEX:   // child mutex
      msg = "cmLockHandlerLockChildMutex";
      break;
    default:
      break;
    }

    LogLockMsg(msg, id);
  }


  public static void LogUnlock (int id, int lockType)
  {
    String msg = null;

    switch (lockType) {
    case LockTypes.LOCKTYPE_SHARED:   // shared
      msg = "cmLockHandlerUnlockShared";
      break;
    case LockTypes.LOCKTYPE_SHARED_DESCENDANT:   // shared descendant
      msg = "cmLockHandlerUnlockSharedDescendant";
      break;
    case LockTypes.LOCKTYPE_SHARED_EXCLUSIVE_DESCENDANT:   // shared for descendant exclusive
      msg = "cmLockHandlerUnlockSharedExclusiveDescendant";
      break;
    case LockTypes.LOCKTYPE_EXCLUSIVE:   // exclusive
      msg = "cmLockHandlerUnlockExclusive";
      break;
    case LockTypes.LOCKTYPE_CHILD_MUTEX:   // child mutex
      msg = "cmLockHandlerUnlockChildMutex";
      break;
    default:
      break;
    }

    LogLockMsg(msg, id);
  }

  /**
   * Internal routine for executing lock operation on a specific CacheEntry
   *
   * @param objid objectId of entry to be locked
   * @param objEntry CacheEntry object of entry to be locked
   * @param lockType type of lock (e.g. shared)
   * @param lockHandle com.norbevia.cm.cache.LockHandlerHandle lockhandle in context of which locks are acquired
   */
  private void LockObjEntry (int objid, CacheEntry objEntry, int lockType, LockHandlerHandle lockHandle) throws com.norbevia.cm.locking.CMLockHandlerDenied {
    lockHandle.Add (objid, objEntry, lockType);
    LogLock(objid, lockType);

  }

  /**
   * Unlock a specific entry
   *
   * @param objid objectId of entry to be locked
   * @param objEntry CacheEntry object of entry to be locked
   * @param lockType type of lock (e.g. shared)
   * @param lockHandle LockHandlerHandle lockhandle in context of which locks are acquired
   */
  private int UnlockObjEntry (int objid, CacheEntry objEntry, int lockType, LockHandlerHandle lockHandle) throws com.norbevia.cm.locking.CMLockHandlerDenied  {
    return UnlockObjEntry (objid, objEntry, lockType, lockHandle, 1);
  }

  /**
   * Unlock a specific entry
   *
   * @param objid objectId of entry to be locked
   * @param objEntry CacheEntry object of entry to be locked
   * @param lockType type of lock (e.g. shared)
   * @param lockHandle LockHandlerHandle lockhandle in context of which locks are acquired
   * @param lockCount  number of locks of that particular mode to remove
   */
  private int UnlockObjEntry (int objid, CacheEntry objEntry, int lockType, LockHandlerHandle lockHandle, int lockCount)
      throws com.norbevia.cm.locking.CMLockHandlerDenied {
    // A lockCount of LH_REMOVE_ALL_LOCKS (-1) asks Remove to drop every lock of that mode; the
    // count it returns is passed back to the caller.
    lockCount = lockHandle.Remove (objid, lockType, lockCount);
    return lockCount;
  }


  /**
   * Acquire locks
   *
   * @param lockHandle handle object
   * @param queryObjects list of object ids queried
   * @param lockTypeArg type of lock
   * @param iParentLocksAcquired not used
   */
  @Override
  public void acquireLocks (int lockHandle, com.norbevia.cm.cache.query.QueryObjectID_List queryObjects,
      int lockTypeArg, int iParentLocksAcquired) throws com.norbevia.cm.locking.CMLockHandlerDenied {
    // iParentLocksAcquired is ignored; the list is turned into an entry iterator and locked in one
    // pass.
    acquireLocks (lockHandle, com.norbevia.cm.cache.query.CacheEntryIterator.create(queryObjects), lockTypeArg);
  }

  @Override
  public void acquireLocks (int  lockHandle,
      int[] objects,
      int  iNumObjects, int  lockTypeArg, int iParentLocksAcquired) throws com.norbevia.cm.locking.CMLockHandlerDenied  {

    acquireLocks (lockHandle, com.norbevia.cm.cache.query.CacheEntryIterator.create(objects, iNumObjects), lockTypeArg);
  }


  /**
   * Acquire locks
   *
   * On failure all locks held by the handle are released.
   *
   * @param lockHandle handle object
   * @param entries    Iterator over CacheEntry entries representing objects to be locked
   * @param lockTypeArg
   */
  @Override
  public void acquireLocks (int lockHandle, Iterable<CacheEntry> entries, int lockTypeArg)
      throws com.norbevia.cm.locking.CMLockHandlerDenied {
    // Locks already acquired - nothing to add
    if (lockTypeArg == LockTypes.LOCKTYPE_HAVEBEENACQUIRED) {
      return;
    }

    LockHandlerHandle handle = handleCache_.lockHandleIDToPtr(lockHandle);

    // Either a denial or any runtime error releases every lock on the handle, including ones taken
    // by earlier calls, before rethrowing.
    try {
      for (CacheEntry entry : entries) {
        acquireLock(handle, entry.getObjectId(), new MutableReference<com.norbevia.cm.cache.entry.CacheEntry>(entry), lockTypeArg);
      }
    }
    catch (com.norbevia.cm.locking.CMLockHandlerDenied e) {
      // on first locks that fails to be acquired - abort locks for this handle and transfer failure to caller
      handle.releaseAllLocks();
      throw e;
    }
    catch (RuntimeException e) {
      handle.releaseAllLocks();
      throw e;
    }
  }

  /**
   * Acquire lock on entry
   *
   * @param lockHandle
   * @param objid
   * @param entry
   * @param lockTypeArg
   */
  private void acquireLock(LockHandlerHandle lockHandle, int objid, MutableReference<CacheEntry> entry, int lockTypeArg) throws CMLockHandlerDenied {
    CacheEntry cacheEntry = entry.getReference();
    int primaryLockType = lockTypeArg;

    if (lockTypeArg == LockTypes.LOCKTYPE_EXCLUSIVE_PARENT) {  // parent exclusive
      if (objid != CacheTypes.OBJECT_ID_ROOT) {
        objid = cacheEntry.getParent().getObjectId();
        cacheEntry = cacheEntry.getParent();
      }
      primaryLockType = LockTypes.LOCKTYPE_EXCLUSIVE;
    }
    else if (lockTypeArg == LockTypes.LOCKTYPE_PARENT_CHILD_MUTEX) {  // parent child mutex
      if (objid != CacheTypes.OBJECT_ID_ROOT) {
        com.norbevia.cm.cache.entry.CacheEntry parent = cacheEntry.getParent();
        acquireLock (lockHandle, parent.getObjectId(), new MutableReference<com.norbevia.cm.cache.entry.CacheEntry>(parent), LockTypes.LOCKTYPE_CHILD_MUTEX);
      }
      primaryLockType = LockTypes.LOCKTYPE_EXCLUSIVE;
    }

    // The entry is stored again at the end; by then cacheEntry has climbed to the root, so the
    // caller gets back the root entry, not the locked one.
    entry.setValue(cacheEntry);

    // Exclusive primaries put type 2 on ancestors and every other type puts shared (0); for
    // example, an exclusive lock three levels down adds three type-2 locks.
    final int ancestorLockType = getAncestorLockType(primaryLockType);
    final int primary_objid = objid;
    final CacheEntry primary_cacheEntry = cacheEntry;

    // Acquire the primary lock
    LockObjEntry (primary_objid, primary_cacheEntry, primaryLockType, lockHandle);

    // If an ancestor lock is denied, the primary lock is undone and then each ancestor is unlocked
    // from the parent upward, stopping just before the failed id, which never got its lock.
    try {
      // Add ancestor locks for each element in tree from node's parent up to the root

      while (objid != CacheTypes.OBJECT_ID_ROOT) {
        cacheEntry    = cacheEntry.getParent();
        objid     = cacheEntry.getObjectId();

        LockObjEntry (objid, cacheEntry, ancestorLockType, lockHandle);
      }
    }
    catch (com.norbevia.cm.locking.CMLockHandlerDenied e) {
      dump(lockHandle.handlerID_, "acquireLocks:undo-locks-begin");

      // -- We have encountered an error
      // -- undo work done in adding ancestor locks and
      // -- undo work done in adding primary lock

      // Undo cacheLockHandle: Remove primary lock
      UnlockObjEntry (primary_objid, primary_cacheEntry, primaryLockType, lockHandle);

      // Undo cacheLockHandle: Remove ancestor locks
      final int failed_objid = objid;

      // -- Undo works starting from parent of primary up to failed_objid
      objid         = primary_cacheEntry.getParent().getObjectId();
      cacheEntry    = primary_cacheEntry.getParent();

      while (objid != failed_objid) {
        UnlockObjEntry(objid, cacheEntry, ancestorLockType, lockHandle);

        objid = cacheEntry.getParent().getObjectId();
        cacheEntry = cacheEntry.getParent();
      }

      dump(lockHandle.handlerID_, "acquireLocks:undo-locks-end");

      // -- Re-throw exception
      throw e;
    }

    entry.setValue(cacheEntry);
  }

  /**
   * Exclusive (3) maps to 2 and every other type maps to shared (0).
   */
  private static int getAncestorLockType(int lockType) {
    int ancestorLockType = LockTypes.LOCKTYPE_SHARED;  // shared
    if (lockType == LockTypes.LOCKTYPE_EXCLUSIVE) {  // exclusive
      ancestorLockType = LockTypes.LOCKTYPE_SHARED_EXCLUSIVE_DESCENDANT;  // shared for descendant exclusive
    }

    return ancestorLockType;
  }


  /**
   * This routine initializes this static LockHandler
   *
   * @param lockhandler lock handler used to determine the current handle
   * @param bLog boolean flag indicates if locks are logged
   */
  @Override
  public void initialize (AbstractLockHandler lockhandler, boolean bLog) {
    // Must run before any handle call, since handleCache_ is only created here.
    handleCache_ = new LockHandleCache (AdvancedSettings.MAX_LOCK_HANDLES);

    bLog_ = bLog;

    if (bLog_ == true) {
      com.norbevia.cm.cache.CCacheLog.getGlobalCCacheLog().initJavaLogging();
      com.norbevia.cm.cache.CCacheLog.getGlobalCCacheLog().setLogging(true);
    }

    lockHandler_ =  lockhandler;
  }


  /**
   * Get current (i.e. highest stack entry) handler lock handle
   *
   * @return current handle
   */
  @Override
  public int getCurrentHandle () throws com.norbevia.cm.server.CMException {
    return lockHandler_.getCurrentHandle ();
  }


  /*
   * Return true if there are exclusive locks on current handle
   */
  @Override
  public boolean hasExclLocks (int iHandle) {
    LockHandlerHandle handle = handleCache_.lockHandleIDToPtr(iHandle);
    return handle.hasExclusiveLocks_;
  }

  /**
   * Allocates lock handle in lock-handle array starting at specified index.
   *
   * @return lock handle
   */
  @Override
  public int allocateHandle () {
    int iHandle = handleCache_.allocateHandle();

    dump( iHandle, "allocateHandle");

    return iHandle;
  }

  /**
   * This routine removes a list of objectId locks from lock list
   * (e.g. called by atomic add when entry cannot be added)
   */
  @Override
  public void releaseAllLocks (int iHandle) {
    _releaseAllLocks( iHandle );

    dump( iHandle, "releaseAllLocks");
  }

  private void _releaseAllLocks (int iHandle ) {
    LockHandlerHandle handle = handleCache_.lockHandleIDToPtr(iHandle);
    handle.releaseAllLocks ();
  }


  /**
   * This routine releases current lock handle (i.e. free handle)
   *
   * @param iHandle LockHandlerHandle handle to be released
   */
  @Override
  public void releaseHandle (int iHandle) {
    _releaseAllLocks( iHandle );

    dump( iHandle, "releaseHandle");

    handleCache_.releaseHandle(iHandle);
  }

  /**
   * Indicates that protected mutex operation has completed for this handle and handle can now
   * add or remove locks (which can be multi-threaded operation if handle was
   * previously in a 'protected mutex' mode)
   */
  @Override
  public void finishedProtectedMutex (int iHandle) {
    LockHandlerHandle handle = handleCache_.lockHandleIDToPtr(iHandle);
    handle.atomicLockComplete_ = true;

    dump( iHandle, "finishedProtectedMutex");
  }

  /**
   * Remove any locks acquired in current transaction that are to removed
   * (basically X lock as a X and S locks on ancestors of x locks)
   *
   * @param objId objectId of object to be deleted
   */
  @Override
  public void removeHeldLocksBeforeDelete (int objId) throws com.norbevia.cm.server.CMException {
    CacheEntry cacheEntry = com.norbevia.cm.cache.CMCacheJavaImpl.gblCache.getObjectWithId (objId);

    int lockHandle = getCurrentHandle ();

    // A negative handle means the thread has no lock handler, so there is nothing to remove.
    if (lockHandle < 0)  // no lock removal if handler is not used in current thread
      return;

    LockHandlerHandle handle = handleCache_.lockHandleIDToPtr(lockHandle);

    // Is 'objectId' amongst locked objects
    int idx = handle.contains(objId);
    if (idx < 0)
      return;

    dump(lockHandle, "removeHeldLocksBeforeDelete(1)");

    int sharedCount = 0;
    // Types 0, 1 and 6 all put shared locks on ancestors, so their counts are added together.
    sharedCount += UnlockObjEntry (objId, cacheEntry, 0,   handle, LH_REMOVE_ALL_LOCKS);
    sharedCount += UnlockObjEntry (objId, cacheEntry, 1,   handle, LH_REMOVE_ALL_LOCKS);
    sharedCount += UnlockObjEntry (objId, cacheEntry, 6,   handle, LH_REMOVE_ALL_LOCKS);
    int exclusiveCount = UnlockObjEntry (objId, cacheEntry, 3, handle, LH_REMOVE_ALL_LOCKS);

    // Remove the matching shared and 'shared-x' locks on each ancestor
    while (objId != CacheTypes.OBJECT_ID_ROOT) {

      cacheEntry = cacheEntry.getParent();
      objId = cacheEntry.getObjectId();
      UnlockObjEntry (objId, cacheEntry, 0,   handle, sharedCount);
      UnlockObjEntry (objId, cacheEntry, 2, handle, exclusiveCount);
    }

    dump(lockHandle, "removeHeldLocksBeforeDelete(2)");

    // The slot is marked after the unlocks so the dumps above still show the object.
    handle.markAsDeleted(idx);
  }


  /**
   * Return lock type in text form
   */
  public static final String getTypeStr(int lockType) {
    String mode = null;
    switch (lockType) {
    case LockTypes.LOCKTYPE_SHARED:                mode = "shared";                     break;
    case LockTypes.LOCKTYPE_SHARED_DESCENDANT:             mode = "shared descendant";          break;
    case LockTypes.LOCKTYPE_SHARED_EXCLUSIVE_DESCENDANT:            mode = "shared for descendant exclusive";   break;
    case LockTypes.LOCKTYPE_EXCLUSIVE:                 mode = "exclusive";                  break;
    case LockTypes.LOCKTYPE_EXCLUSIVE_PARENT:            mode = "parent exclusive"; break;
    case LockTypes.LOCKTYPE_HAVEBEENACQUIRED:          mode = "locks already acquired";     break;
    case LockTypes.LOCKTYPE_CHILD_MUTEX:               mode = "child mutex";     break;
    case LockTypes.LOCKTYPE_PARENT_CHILD_MUTEX:           mode = "parent child mutex";     break;
    }
    return mode;
  }


  /**
   * This function will log the lock handler state
   */
  @Override
  public void dump (int lockhandle, String where) {
    dump (lockhandle, where, false);
  }

  /**
   * Internal dump routine for lock-handler
   * @param where  Indicates where this dump routine is called from
   * @param bCritical
   */
  @Override
  public void dump(int lockHandle, String where, boolean bCritical) {
    // Dumps only when the com.norbevia.cm.debug system property is "true". After that, critical
    // dumps need only logging to be on, and other dumps also need bLog_.
    if (System.getProperty("com.norbevia.cm.debug", "false").equalsIgnoreCase("true")) {
      if (!com.norbevia.cm.cache.CCacheLog.getGlobalCCacheLog().isLoggingEnabled () || (!bLog_ && !bCritical))
        return;

      StringBuffer buf = new StringBuffer();

      if (lockHandle != LH_INVALID_LOCKHANDLE)
        buf.append(" handle=").append (lockHandle).append (",");

      buf.append(" operation=").append (where);
      buf.append ("\r\n");

      final int max_dump_handles = 10;

      // dump every lock handler handle (up to 10) regardless of state
      for (int i = 0; i < max_dump_handles; i++) {

        LockHandlerHandle handle = handleCache_.lockHandleIDToPtr(i);

        if (i == lockHandle)
          buf.append("*LockHandle[").append (i).append ("]: ");
        else
          buf.append(" LockHandle[").append (i).append ("]: ");

        handle.dump(buf);
        buf.append ("\r\n");
      }

      String msgStr = buf.toString();

      String logMsgCode = codeLockHandlerState;

      if (bCritical) {
        logMsgCode = codeErrLockHandlerInvalidState;
      }

      com.norbevia.cm.cache.CCacheLog.getGlobalCCacheLog().logJavaMsgString (logMsgCode, "State", msgStr, true);
    }
  }


  public static void setGlobalLockHandler (com.norbevia.cm.cache.ICacheLockHandler gblLockHandler) {
    CacheLockHandlerJavaImpl.gblLockHandler = gblLockHandler;
  }


  public static com.norbevia.cm.cache.ICacheLockHandler getGlobalLockHandler () {
    return  CacheLockHandlerJavaImpl.gblLockHandler;
  }
}
