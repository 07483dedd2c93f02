/*
 * Hands out lock-handle ids from a free list bounded by a maximum object count. It lazily creates
 * one LockHandlerHandle per id in an id-ordered map, and releaseHandle drops the handle and
 * returns its id to the free list.
 */
package com.norbevia.cm.cache;

import java.util.Map;
import java.util.TreeMap;

class LockHandleCache {

    private static final int CMCACHE_MAX_OBJECTS = 10000000;

    private int max_objects_;
    private Map<Integer, LockHandlerHandle> cacheEntries_ = new TreeMap<Integer, LockHandlerHandle>();
    private CacheFreeList freelist_;

    // creates an empty lock cache
    public LockHandleCache(long max_num_objs) {
        if (max_num_objs > 0) {
            max_objects_ = (int) max_num_objs;
        } else {
            max_objects_ = CMCACHE_MAX_OBJECTS;
        }

        // round up to a multiple of 256
        if (max_num_objs > 0) {
            // Example: 1000 becomes 1255 & ~255 = 1024, while 256 stays 256. A non-positive input
            // keeps the default.
            max_objects_ = ((int) max_num_objs + 255) & (~0xff);
        }
        freelist_ = new CacheFreeList(max_objects_);
    }

    public LockHandlerHandle lockHandleIDToPtr(int id) {
        // An id equal to the maximum is still accepted.
        if (id > max_objects_)
            throw new IllegalStateException();

        LockHandlerHandle entry;
        Integer key = new Integer(id);
        entry = cacheEntries_.get(key);
        if (entry == null) {
            entry = new LockHandlerHandle(id);
            cacheEntries_.put(key, entry);
        }

        return entry;
    }

    public int allocateHandle() {
        int lh = 0;
        lh = freelist_.allocateBlock();
        lockHandleIDToPtr(lh);
        return lh;
    }

    public void releaseHandle(int id) {
        cacheEntries_.remove(id);
        freelist_.freeBlock(id);
    }
}
