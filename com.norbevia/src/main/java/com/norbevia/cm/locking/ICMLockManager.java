package com.norbevia.cm.locking;

import com.norbevia.cm.server.AddDef;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.ICMStorePath;

import java.util.Collection;
import java.util.List;

/**
 * ICMLockManager contains the methods to manage locking of the content.
 */
public interface ICMLockManager {

  /**
   * Selects which cache query key a lookup uses; these codes are separate from the lock types and
   * path usage codes below.
   */
  int CACHEQUERY_SEARCHPATH = 1;
  int CACHEQUERY_STOREID = 2;
  int CACHEQUERY_SECURITYREFERENCE = 3;
  int CACHEQUERY_OBJECTCLASS = 4;
  /**
   * Lock type codes passed as iLockType; UNSET (-1) marks a type not yet chosen and has no counter
   * in LockHandlerJavaImpl.
   */
  int LOCKTYPE_UNSET = -1;
  int LOCKTYPE_SHARED = 0;
  int LOCKTYPE_SHARED_DESCENDANT = 1;
  int LOCKTYPE_SHARED_EXCLUSIVE_DESCENDANT = 2;
  int LOCKTYPE_EXCLUSIVE = 3;
  int LOCKTYPE_EXCLUSIVE_PARENT = 4;
  int LOCKTYPE_HAVEBEENACQUIRED = 5;
  int LOCKTYPE_CHILD_MUTEX = 6;
  int LOCKTYPE_PARENT_CHILD_MUTEX = 7;

  // Lock Manager Path usage codes. Not to be confused with the lock type.
  int LM_PATHUSAGE_UNSET = -1;
  int LM_PATHUSAGE_QUERY = 10;
  int LM_PATHUSAGE_ADD = 11;
  int LM_PATHUSAGE_ADDREPLACE = 12;
  int LM_PATHUSAGE_UPDATE = 13;
  int LM_PATHUSAGE_UPDATERENAME = 14;
  int LM_PATHUSAGE_DELETE = 15;
  int LM_PATHUSAGE_COPYSRC = 16;
  int LM_PATHUSAGE_COPYDEST = 17;
  int LM_PATHUSAGE_MOVESRC = 18;
  int LM_PATHUSAGE_MOVEDEST = 19;
  int LM_PATHUSAGE_SECURITYREF = 20;
  int LM_PATHUSAGE_VERIFY = 21;
  int LM_PATHUSAGE_QUERYATOMIC = 22;
  /**
   * COGNOSPROP and QUERYDESCENDANTS reuse the COPYSRC value, so code that switches on usage cannot
   * tell these three apart.
   */
  int LM_PATHUSAGE_COGNOSPROP = LM_PATHUSAGE_COPYSRC;
  int LM_PATHUSAGE_QUERYDESCENDANTS = LM_PATHUSAGE_COPYSRC;

  /**
   * Requests locks to all the given paths.
   *
   * @param path Paths to request locks for.
   */
  void requestLocks(List<ICMStorePath> path) throws CMException;

  /**
   * Requests locks on the search path passed in.
   *
   * @param search search path to request locks for.
   */
  void requestLocks(ICMStorePath search) throws CMException;

  /**
   * Requests locks to the list of object ids, using the lock type passed.
   *
   * @param objIds Ids on which locks to be acquired.
   * @param iLockType Type of lock to be requested. Should be one of the LOCKTYPE_ values.
   */
  void requestLocksToObjects(int[] objIds, int iLockType) throws CMException;

  /**
   * Requests locks to the list of objects, using the lock type passed.
   *
   * @param storeIds Ids on which locks to be acquired.
   * @param iLockType Type of lock to be requested. Should be one of the LOCKTYPE_ values.
   */
  void requestLocks(Collection<InternalStoreId> storeIds, int iLockType) throws CMException;

  /**
   * Request locks to the root namespace nodes.
   * 
   * @param iLockType type of lock to be requested
   * @throws CMException
   */
  void requestLockToRoot(int iLockType) throws CMException;

  /**
   * Requests locks for the given namespace path.
   * 
   * @param searchpath the starting namespace searchpath
   * @param iLockType type of lock to be requested
   * @throws CMStoreParseException
   * @throws CMException
   */
  void requestLockToNamespace(String searchpath, int iLockType) throws CMStoreParseException, CMException;

  /** Release the locks associated with the handle for the currently executing thread. */
  void releaseLocks() throws CMException;

  /**
   * Set whether to disable the release of locks for an internal request.
   *
   * @param disableRelease indicating whether the lockmgr release is disabled.
   */
  void setDisableReleaseForInternalRequest(boolean disableRelease) throws CMException;

  /**
   * Reports whether the calling thread's current handle holds any exclusive lock.
   */
  boolean currentThreadHasExclusiveLocks();

  /**
   * Reacts to a denial raised while acquiring locks; may rethrow it as a CMException.
   */
  void handleLocksDenied(CMLockHandlerDenied ex) throws CMException;

  /**
   * Returns the lock type to use for the given add, which may differ from inLockType.
   */
  int optimizeLockUsage(int inLockType, AddDef inAddDef);

  /**
   * Reports whether the current thread holds any locks.
   */
  boolean hasLocks();
}
