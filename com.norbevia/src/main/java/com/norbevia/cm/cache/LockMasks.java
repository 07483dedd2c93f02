package com.norbevia.cm.cache;

/**
 * 
 * These masks are used to determine if the specific locks exist. A cache entry stores the count for exclusive, share and child mutex.  
 *
 */
public class LockMasks
{
    public static final int NO_LOCKS= 0;
    public static final int SHARED= 0x00000001;
    public static final int SHARED_EXCL_DESCENDANT = 0x00000002;
    public static final int SHARED_DESCENDANT= 0x00000004;
    public static final int EXCLUSIVE= 0x00000008;
    public static final int CHILD_MUTEX= 0x00000010;
    public static final int ANY_LOCKS= -1;
}
