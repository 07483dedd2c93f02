package com.norbevia.cm.locking;

import com.norbevia.cm.store.path.ICMStorePath;

/**
 * The AnalyzedLockInfo class holds the determined information from analyzing a path for the best locking mechanism.
 */

public class AnalyzedLockInfo {
    /**
     * These values are the ones allowed in lockMode below, and the default is LOCK_QUERY_PATH.
     */
    public static final int LOCK_QUERY_PATH = 0;      //lock on query path (ie database mode)
    public static final int LOCK_STORE = 1;           //lock on whole store (ie memory mode)
    public static final int LOCK_ALTERNATE_PATH = 2;  //lock on a different object than the path that was initially provided
    public static final int LOCK_OBJECTS_BY_ID  = 3;  //lock on a set of memory cache objects by ID
    public static final int LOCK_DEFERRED  = 4;       //acquire the lock later
    public static final int LOCK_PROXY_PATH = 5;      //lock based on the specification of DrivePath scope or SpecDrivePath scope of the CacheEntry object
    /**
     * Path that is most appropriate to lock on.
     * This may be the same path as the original path
     */
    public ICMStorePath path;
    
    
    /**
     * Objects by IDs that should be locked instead (used for lock mode OBJECTS_BY_ID)
     */
    public int[] objectsToLock;

    /**
     * Locking mode the store path should be locked
     * This mode should be one of the LOCK_* constants.
     */
    public int lockMode = LOCK_QUERY_PATH;

    /**
     * Lock Manager usage.
     */
    public int  lockManagerUsage = 10;
    
    /**
     * If the lock should only be put in place if this path does not exist.
     * This will happen when we are locking an alternate path AND the new/alternate path is
     * not the same as the path provided.  That is, we locked the iSessionCurrentFolderPath
     * instead of what the user provided, but when we do our lock, if what the use provided
     * exists, then we'll need to lock on that instead.  (eg, a child foo2 of *foo1* may exist so we lock
     * based on *foo1*, but if that child exists, then we will do a memory lock on that instead).
     */ 
    public ICMStorePath ifNotExistLockPath;
    
    @Override
    public String toString(){
        // Only the mode, the usage and the path are printed. objectsToLock and ifNotExistLockPath
        // are left out.
        return "AnalyzedLockInfo(lockMode="+lockMode+",usage="+lockManagerUsage+",path="+path+")";
    }
}
