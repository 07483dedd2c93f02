package com.norbevia.cm.cache;

import com.norbevia.cm.cache.entry.CacheEntry;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache that maps String keys to CacheEntry objects. The keys
 * may be case-sensitive or case-insensitive, depending on how the cache is
 * constructed.
 */
public class PropertyCache
{
    private final Map<String, CacheEntry> entries = new HashMap<String, CacheEntry>();
    private boolean caseSensitive = false;

    /**
     * Creates a new, empty cache with case-sensitive or case-insensitive keys.
     * 
     * @param caseSensitive
     *            whether keys should be treated as case-sensitive or not
     */
    public PropertyCache(boolean caseSensitive)
    {
        this.caseSensitive = caseSensitive;
    }

    /**
     * Empties this cache.
     */
    public void clear()
    {
        entries.clear();
    }

    /**
     * Returns the CacheEntry for the specified key. If this cache does not
     * contain the key (in a case-sensitive or insensitive manner as appropriate),
     * returns null.
     * 
     * @param key
     *            the key
     * @return the CacheEntry for the given key; may be null
     */
    public CacheEntry getEntry(String key)
    {
        if (key == null)
        {
            return null;
        }

        // Keys are folded to lower case on both put and get in insensitive mode, so "Name" and
        // "NAME" share one entry.
        if (!caseSensitive) 
            key = key.toLowerCase();

        return entries.get(key);
    }

    /**
     * Adds a new entry to this cache.
     * 
     * @param key
     *            the key
     * @param entry
     *            the CacheEntry to associate with the key
     * @return if this cache previously contained a value for the given key,
     *         returns the old value; otherwise, returns null
     */
    public CacheEntry putEntry(String key, CacheEntry entry)
    {
        // A null key is ignored: nothing is stored and null is returned, the same result as a new
        // key.
        if (key == null)
        {
            return null;
        }

        // This must use the same folding as getEntry, otherwise stored entries could never be
        // found again.
        if (!caseSensitive) key = key.toLowerCase();
        
        return entries.put(key, entry);
    }

    /**
     * Returns the number of entries contained in this cache.
     * 
     * @return the number of entries in the cache
     */
    public int size()
    {
        return entries.size();
    }
}
