package com.norbevia.cm.util;

import com.norbevia.perfMonitor.PerfCounter;
import com.norbevia.perfMonitor.PerfMonitor;

import java.util.HashMap;

/**
 * A Synchronized Least Recently Used (LRU) Cache
 */
public class CMSynchronizedLRUCache
{
    /**
     * The container for all the entries in the cache
     */
    protected HashMap<Object, Entry> entries_;

    /**
     * The maximum number of entries in the cache
     */
    private CMInt maxEntryCount_;

    /**
     * Name of the cache
     */
    private String name_;

    /**
     * Perfmon counter used to keep track of the number of cache hits
     */
    private PerfCounter perfCounterHits_;

    /**
     * Perfmon counter used to keep track of the number of cache misses
     */
    private PerfCounter perfCounterMisses_;

    /**
     * Inner class that represents an entry on the cache
     */
    protected static class Entry
    {
        /**
         * The key of the cache entry
         */
        Object key_;

        /**
         * The value of the cache entry
         */
        Object value_;

        /**
         * The next entry to the cache entry
         */
        Entry next_;

        /**
         * The previous entry to the cache entry
         */
        Entry previous_;

        /**
         * Constructor
         * 
         * @param key the key of the entry
         * @param value the value of the entry
         */
        public Entry(Object key, Object value)
        {
            key_ = key;
            value_ = value;
        }
    }

    /**
     * The head of the entries list
     */
    private Entry head_;

    /**
     * The tail of the entries list
     */
    private Entry tail_;

    /**
     * Constructor
     * 
     * @param size the maximum number of elements the cache can contain
     * @param name the name of the cache
     */
    public CMSynchronizedLRUCache(int size, String name)
    {
        this(new CMInt(size), name);
}

    /**
     * Constructor
     * 
     * @param size the maximum number of elements the cache can contain
     * @param name the name of the cache
     */
    public CMSynchronizedLRUCache(CMInt size, String name)
    {
        // maxEntryCount_ keeps the caller's CMInt rather than a copy, so changing that object
        // later resizes the cache. addEntry applies the new limit on the next insert at capacity.
        entries_ = new HashMap<Object, Entry>(size.intValue());
        maxEntryCount_ = size;
        name_ = name;

        // The counter names come from the cache name, so two caches with the same name write to
        // the same counters.
        perfCounterHits_ = PerfMonitor.getCounter("com.norbevia.cm.cache." + name_ + ".hits", "The number of " + name_ + " hits", 6);
        perfCounterMisses_ = PerfMonitor.getCounter("com.norbevia.cm.cache." + name_ + ".misses", "The number of " + name_ + " misses", 6);
    }

    /**
     * Add an entry to the cache
     * 
     * @param key the entry key
     * @param value the entry value
     */
    public synchronized void add(Object key, Object value)
    {
        Entry entry = entries_.get(key);
        if (entry != null)
        {
            entry.value_ = value;
        }
        else
        {
            entry = addEntry(key, value);
        }
        touch(entry);
    }

    /**
     * Get an entry from the cache
     * 
     * @param key the entry key
     */
    public Object get(Object key)
    {
        // A stored null value cannot be told apart from a missing key. It counts as a miss and get
        // returns null.
        Object value = getEntryValue(key);
        if (value == null)
        {
            perfCounterMisses_.incr();
            return null;
        }
        perfCounterHits_.incr();

        return value;
    }

    /**
     * Remove an entry from the cache
     * 
     * @param key of the entry being removed
     */
    public synchronized void remove(Object key)
    {
        // Like add and get, remove and clear are synchronized, so they can be called at the same
        // time as other methods.
        Entry entry = entries_.remove(key);
        if (entry != null)
        {
            unlink(entry);
        }
    }

    /**
     * Remove all entries from the cache
     */
    public synchronized void clear()
    {
        entries_.clear();
        head_ = null;
        tail_ = null;
    }

    /**
     * Set the entry to be the most recently used entry
     */
    protected void touch(Entry entry)
    {
        // The head is already the most recently used entry. A new entry is unlinked while it has
        // no neighbours, which changes nothing, and is then put at the head.
        if (entry != head_)
        {
            unlink(entry);
            insertAtHead(entry);
        }
    }

    /**
     * Remove the entry from the linked list used to track the last used order
     */
    private void unlink(Entry entry)
    {
        Entry prevEntry = entry.previous_;
        Entry nextEntry = entry.next_;

        // The head and tail checks cover an entry at either end. An entry that is not in the list
        // leaves head_ and tail_ untouched.
        if (prevEntry != null)
        {
            prevEntry.next_ = nextEntry;
            entry.previous_ = null;
        }
        else if (head_ == entry)
        {
            head_ = nextEntry;
        }
        if (nextEntry != null)
        {
            nextEntry.previous_ = prevEntry;
            entry.next_ = null;
        }
        else if (tail_ == entry)
        {
            tail_ = prevEntry;
        }
    }

    /**
     * Insert the entry at the head of the linked list
     */
    private void insertAtHead(Entry entry)
    {
        // The new head's previous_ is not cleared here, so callers must have unlinked it first.
        if (head_ != null)
        {
            head_.previous_ = entry;
            entry.next_ = head_;
        }
        else
        {
            tail_ = entry;
        }
        head_ = entry;
    }

    /**
     * Add a new entry to the cache
     */
    protected Entry addEntry(Object key, Object value)
    {
        Entry entry;

        // At capacity, the tail entry is reused for the new key. Its list position is fixed later
        // by touch in add.
        if (maxEntryCount_.intValue() > entries_.size())
        {
            entry = new Entry(key, value);
            entries_.put(key, entry);
        }
        else
        {
            // reuse the oldest object entry
            entry = entries_.remove(tail_.key_);
            unlink(entry);
            // delete any objects in case it was decreased
            while (maxEntryCount_.intValue() <= entries_.size())
            {
                entries_.remove(tail_.key_);
                unlink(tail_);
            }
            // now reuse the entry
            entry.key_ = key;
            entry.value_ = value;

            entries_.put(key, entry);
        }
        return entry;
    }

    /**
     * Get the value of the entry in the cache for the given key
     * 
     * @param key the key of the entry whose value is to be retrieved
     */
    private synchronized Object getEntryValue(Object key)
    {
        Entry entry = entries_.get(key);

        if (entry == null)
            return null;

        touch(entry);
        return entry.value_;
    }

    private void dumpInLRUOrder()
    {
        Entry iter = tail_;
        while (iter != null)
        {
            System.out.println("key : " + iter.key_.toString());
            iter = iter.previous_;
        }
    }

    /**
     * Test function
     */
    public static void main(String[] args)
    {
        CMSynchronizedLRUCache cache = new CMSynchronizedLRUCache(15,
                "TestCache");

        for (int i = 0; i < 25; i++)
        {
            Integer val = new Integer((int) (Math.random() * 100));
            /* if already added get it and touch */
            if (cache.get(val) != null)
            {
                System.out.println("found object " + val.toString());

                if (Math.random() * 100 < 20)
                {
                    System.out.println("removing object " + val.toString());
                    cache.remove(val);
                }
            }
            else
            {
                System.out.println("adding object " + val.toString());
                cache.add(val, new Object());
            }
        }

        cache.dumpInLRUOrder();

    }
}
