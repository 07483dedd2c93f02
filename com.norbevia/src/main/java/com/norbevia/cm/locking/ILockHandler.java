/*
 * Declares the handle-based lock operations the lock manager relies on. Locks are grouped under an
 * int handle returned by LMAllocateHandle, which is then passed to the acquire, release and
 * exclusive-lock check methods. Locks can be requested in three ways: by a cache query string, by
 * an array of object ids, or by cache entries. The acquire calls throw CMLockHandlerDenied when
 * the locks are refused.
 */
package com.norbevia.cm.locking;

import com.norbevia.cm.cache.entry.CacheEntry;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.path.ICMStorePath;

public interface ILockHandler
{
	public int LMInitialize(boolean bEnableLogging) throws CMLockHandlerDenied, CMCacheException;	
	public int LMAllocateHandle() throws CMLockHandlerDenied, CMCacheException;
	public void LMReleaseAllLocks(int iHandle) throws CMLockHandlerDenied, CMCacheException;
	public void LMReleaseHandle(int iHandle) throws CMLockHandlerDenied, CMCacheException;

  public void LMFinishedProtectedMutex(int handle) throws CMLockHandlerDenied, CMCacheException;

  public boolean LMHasExclusiveLocks(int iHandle) throws CMCacheException;
  
	/**
	 * In LockHandlerJavaImpl this returns the cache query handle that getCacheQueryInstance(int)
	 * turns into a query instance, while the id-array and entry variants return -1.
	 */
	public int LMAcquireLocks(String strQuery, int iLockType, int iHandle) 
		throws CMLockHandlerDenied, CMCacheException;
		

	public int LMAcquireLocks(int[] pObjects, int iLockType, int iHandle) 
		throws CMLockHandlerDenied, CMCacheException;
		
	public int LMAcquireLocks(Iterable<CacheEntry> entries, int iLockType, int iHandle)
		throws CMLockHandlerDenied, CMCacheException;

	public CMCacheQueryInstance getCacheQueryInstance(int iQueryHandle);

  CMCacheQueryInstance acquireLocks(CMLockManagerContext context, ICMStorePath sp,int lockType, int handle) throws CMLockHandlerDenied, CMCacheException, CMException;

  boolean acquireLocks(CMLockManagerContext context, int[] object_ids, int lockType, int handle) throws CMLockHandlerDenied, CMCacheException, CMException;

  boolean acquireLocks(CMLockManagerContext context, Iterable<CacheEntry> entries, int lockType, int handle) throws CMLockHandlerDenied, CMCacheException, CMException;

  int getCurrentHandle() throws CMException;
}
