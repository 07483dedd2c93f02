package com.norbevia.cm.util;


/**
 * Same as CMSynchronizedLRUCache, but the add method replaces the value of an
 * existing entry without marking it as recently used.
 */
public class CMSynchronizedLRRCache extends CMSynchronizedLRUCache
{

    /**
     * Constructor
     * 
     * @param size
     * @param name
     */
    public CMSynchronizedLRRCache(int size, String name)
    {
        super(size, name);
    }

    /**
     * Constructor
     * 
     * @param size
     * @param name
     */
    public CMSynchronizedLRRCache(CMInt size, String name)
    {
        super(size, name);
    }

    /**
     * @param key
     * @param value
     */
    public synchronized void add(Object key, Object value)
    {
        // Updating an existing key leaves its position in the recency list unchanged, so
        // frequently rewritten entries can still be evicted first.
        Entry entry = entries_.get(key);
        if (entry != null)
        {
            entry.value_ = value;
        }
        else
        {
            entry = addEntry(key, value);
            touch(entry);
        }
    }

    /**
     * Determine whether the cache contains the key
     * 
     * @param key the key whose associated value is tested for existence on the
     *            cache
     * 
     * @return true if the cache contains a mapping for the specified key false
     *         otherwise
     */
    public boolean contains(Object key)
    {
        // Not synchronized and does not change recency or hit/miss counters.
        return entries_.containsKey(key);
    }

}
