/*
 * Holds cache-wide constants: the root object id, several minus-one sentinels, and a shared unset
 * entry.
 */
package com.norbevia.cm.cache;

import com.norbevia.cm.cache.entry.CacheEntry;
import com.norbevia.cm.cache.entry.InvalidCacheEntry;

/**
 * Cache constants
 */
public class CacheTypes
{
  /**
   * Lock acquisition and release walk parent links upward until reaching this id.
   */
  public static final int OBJECT_ID_ROOT                = 0;

  public static final int LH_INVALID_LOCKHANDLE         = -1;

  public static final int LH_DELETED_OBJECTID           = -1;

  public static final int LH_REMOVE_ALL_LOCKS           = -1;

  public static final int OBJECT_ID_INVALID            = -1;

  public static final CacheEntry UNSET = new InvalidCacheEntry ();
}
