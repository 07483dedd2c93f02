/*
 * Forwards lock-manager calls to native code: every lock operation is a JNI native method, and
 * only the query-instance lookup runs in Java. Handle allocation, handle release,
 * release-all-locks and state logging are synchronized on the handler instance, so those calls run
 * one at a time per handler; initialization, acquisition, exclusive-lock checks and mutex
 * completion have no Java-level synchronization.
 */
package com.norbevia.cm.locking;

import com.norbevia.cm.cache.entry.CacheEntry;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMCacheQueryInstanceImpl;

/**
 * Wrapper mapping into the native lock handler.
 */
public final class CMLockHandler extends AbstractLockHandler
{
	@Override
	public native int LMInitialize(boolean bExclusiveStoreMode)
		throws CMLockHandlerDenied, CMCacheException;
	@Override
	public synchronized native int LMAllocateHandle()
		throws CMLockHandlerDenied, CMCacheException;
	@Override
	public synchronized native void LMReleaseAllLocks(int iHandle)
		throws CMLockHandlerDenied, CMCacheException;
	public synchronized native void LMLogState()
		throws CMCacheException;
	@Override
	public synchronized native void LMReleaseHandle(int iHandle)
		throws CMLockHandlerDenied, CMCacheException;
	@Override
	public native void LMFinishedProtectedMutex(int iLockHandle)
		throws CMLockHandlerDenied, CMCacheException;
	@Override
	public native boolean LMHasExclusiveLocks(int iLockHandle)
		throws CMCacheException;
	/**
	 * The three LMAcquireLocks overloads are chosen by the first argument (a path string, an array
	 * of object IDs, or an iterable of cache entries), and each returns an int from native code.
	 */
	@Override
	public native int LMAcquireLocks( String sPath,
								int iWriteLock, int bIncludeChildren )
		throws CMLockHandlerDenied, CMCacheException;
	@Override
	public native int LMAcquireLocks( int iObjIDs[],
								int iWriteLock, int iConcurrency )
		throws CMLockHandlerDenied, CMCacheException;
	@Override
	public native int LMAcquireLocks( Iterable<CacheEntry> entries,
								int iLockType, int iHandle )
		throws CMLockHandlerDenied, CMCacheException;
		
	@Override
	public CMCacheQueryInstance getCacheQueryInstance( int queryHandle )
	{
		// The lookup for the given handle is left entirely to the static getInstance, and this
		// handler keeps no state of its own for it.
		return CMCacheQueryInstanceImpl.getInstance(queryHandle);
	}
	
}
