package com.norbevia.cm.cache;

/**
 * CMCache lock handler API
 */
public interface ICacheLockHandler {

  /**
   * Add queryIds list to acquired-locks
   *
   * @param lockHandle handle object
   * @param queryObjects list of query object ids
   * @param lockType type of lock
   * @param parentLocksAcquired for locks
   * @throw com.norbevia.cm.locking.CMLockHandlerDenied exception
   */
  void acquireLocks (int lockHandle, com.norbevia.cm.cache.query.QueryObjectID_List queryObjects, int lockType, int parentLocksAcquired) throws com.norbevia.cm.locking.CMLockHandlerDenied;

  /**
   * Add 's', 'xs-x' and 'x' to acquired-locks for objectIds in 'objects' array
   *
   * @param lockHandle handle object
   * @param objects array of object ids to lock
   * @param iNumObjects the number of objects
   * @param lockType type of lock
   * @param parentLocksAcquired for locks
   * @throw com.norbevia.cm.locking.CMLockHandlerDenied exception
   */
  void acquireLocks (int lockHandle, int[] objects, int iNumObjects, int lockType, int parentLocksAcquired) throws com.norbevia.cm.locking.CMLockHandlerDenied;

  /**
   * Add 's', 'xs-x' and 'x' to acquired-locks for objects in 'entries'
   *
   * @param lockHandle handle object
   * @param entries objects to be locked
   * @throw com.norbevia.cm.locking.CMLockHandlerDenied exception
   */
  void acquireLocks (int lockHandle, Iterable<com.norbevia.cm.cache.entry.CacheEntry> entries, int lockType) throws com.norbevia.cm.locking.CMLockHandlerDenied;

  /**
   * This routine initializes this static LockHandler
   * @param bLog boolean flag indicates if locks are logged
   */
  void initialize (com.norbevia.cm.locking.AbstractLockHandler lockhandler, boolean bLog);

  /**
   * Get current (i.e. highest stack entry) handler lock handle
   *
   * @return current handle
   */
  int getCurrentHandle () throws com.norbevia.cm.server.CMException;

  /**
   * @return true if there are exclusive locks on current handle
   */
  boolean hasExclLocks (int iHandle);

  /**
   * Allocates lock handle in lock-handle array starting at specified index.
   *
   * @return lock handle
   */
  int allocateHandle ();

  /**
   * This routine removes a list of objectId locks from lock list
   * (e.g. called by atomic add when entry cannot be added)
   */
  void releaseAllLocks (int iHandle);

  /**
   * This routine releases current lock handle (i.e. free handle)
   *
   * @param iHandle LockHandlerHandle handle to be released
   */
  void releaseHandle (int iHandle);

  /**
   * Indicates that protected mutex operation has completed for this handle and handle can now
   * add or remove locks (which can be multi-threaded operation if handle was
   * previously in a 'protected mutex' mode)
   */
  void finishedProtectedMutex (int iHandle);

  /**
   * Remove any locks acquired in current transaction that are to be removed
   * (basically X lock as a X and S locks on ancestors of x locks)
   *
   * @param objId objectId of object to be deleted
   * @throw com.norbevia.cm.server.CMException
   */
  void removeHeldLocksBeforeDelete (int objId) throws com.norbevia.cm.server.CMException;

  /**
   * Internal dump routine for lock-handler
   * @param lockHandle id of handle
   * @param where indicates where this dump routine is called from
   */
  void dump (int lockHandle, String where);

  void dump( int lockhandle, String where, boolean bCritical );
}
