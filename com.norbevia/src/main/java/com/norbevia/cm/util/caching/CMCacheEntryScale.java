package com.norbevia.cm.util.caching;

/**
 * One may count the frequency of objects rather than the cost of objects. This is
 * an interface to get the weight of the object that one is caching.
 *
 */
public interface CMCacheEntryScale {
    /**
     * Get the weight of an individual entry.
     *
     * @param entry the value of the entry, not the key
     * @return the weight of the entity
     */
    public long weigh(Object entry);
}
