/*
 * A LinkedHashMap capped at maxSize entries that drops its eldest entry whenever a put pushes the
 * size over the cap. The ordering decides which entry is eldest: INSERT keeps first-insertion
 * order, ACCESS uses LinkedHashMap's access order, and UPDATE reinserts on each put.
 */
package com.norbevia.cm.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUMap<K, V> extends LinkedHashMap<K, V>
{
    public static enum LRU_Ordering
    {
        INSERT, UPDATE, ACCESS;
    }




    public LRUMap(int maxSize, LRU_Ordering ordering)
    {
        super(maxSize, 0.75F, ordering == LRU_Ordering.ACCESS);
        setMaxSize(maxSize);
        this.ordering = ordering;
    }

    public LRUMap(int maxSize)
    {
        this(maxSize, LRU_Ordering.INSERT);
    }

    public V put(K key, V value)
    {
        if(ordering == LRU_Ordering.UPDATE)
            return updateValue(key, value);
        else
            return super.put(key, value);
    }

    private V updateValue(K key, V value)
    {
        // Removing first moves the key to the newest position: with maxSize 2, putting a, b, a, c
        // evicts b, not a.
        V oldValue = remove(key);
        super.put(key, value);
        return oldValue;
    }

    protected boolean removeEldestEntry(java.util.Map.Entry<K, V> eldest)
    {
        return size() > getMaxSize();
    }

    public void setMaxSize(int maxSize)
    {
        // Shrinking the cap clears the map instead of trimming it.
        if(maxSize < this.maxSize)
            clear();
        this.maxSize = maxSize;
    }

    public int getMaxSize()
    {
        return maxSize;
    }

    private int maxSize;
    private LRU_Ordering ordering;
}
