/*
 * Numeric lock-type codes used by acquireLockType and releaseLockType. Each method accepts only a
 * subset and throws CacheException for any other value.
 */
package com.norbevia.cm.cache;

/**
 * 
 * The types of locks that can be acquired.
 *
 */
public class LockTypes
{
    public static final int LOCKTYPE_SHARED= 0;    
    public static final int LOCKTYPE_SHARED_DESCENDANT = 1;
    public static final int LOCKTYPE_SHARED_EXCLUSIVE_DESCENDANT = 2;
    public static final int LOCKTYPE_EXCLUSIVE= 3; 
    /**
     * acquireLockType rejects 4 and 5 explicitly with CacheException, and releaseLockType does not
     * accept them either.
     */
    public static final int LOCKTYPE_EXCLUSIVE_PARENT= 4;
    public static final int LOCKTYPE_HAVEBEENACQUIRED= 5;
    public static final int LOCKTYPE_CHILD_MUTEX= 6;
    public static final int LOCKTYPE_PARENT_CHILD_MUTEX= 7;
}
