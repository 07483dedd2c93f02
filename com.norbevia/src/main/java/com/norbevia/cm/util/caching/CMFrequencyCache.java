/*
 * Evicts the entry with the fewest touches, breaking ties by the oldest touch time, using a
 * TreeSet ordered by those fields beside the base class's key map. The base class calls addEntry,
 * touchEntry, keyRebound and removeEntry as entries change, and asks getNextEntryForEviction for
 * the set's first element.
 */
package com.norbevia.cm.util.caching;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

public class CMFrequencyCache<K, V> extends AbstractCMCache<K, V>
{

    private TreeSet<CMFrequencyCache<K,V>.FrequencyEntry> m_priorityQueue;
    // Frequency Entry
    public class FrequencyEntry extends AbstractCMCache<K, V>.CMCacheEntry
    {
        public long timestamp;

        /**
         * Starts at zero, so a new entry is evicted before any entry that has been read once.
         */
        public int hitCount;

        public FrequencyEntry(K key, V value)
        {
            super(key, value);
            timestamp = System.currentTimeMillis();
        }

        public void touch()
        {
            hitCount++;
            timestamp = System.currentTimeMillis();
        }
    }

    private class FrequencyEntryComparator implements Comparator<CMFrequencyCache<K, V>.FrequencyEntry>
    {
        public int compare(FrequencyEntry e1, FrequencyEntry e2)
        {
            // FrequencyEntry does not override equals, so this is an identity check; only the same
            // entry object compares as 0.
            if (e1.equals(e2))
                return 0;

            int res = 0;

            res = e1.hitCount - e2.hitCount;

            // Equal counts fall back to touch time, older first: with two entries at 2 hits
            // stamped 1000 and 2000, the one at 1000 sorts first and is evicted first.
            if (res == 0)
            {
                if (e1.timestamp > e2.timestamp)
                    res = 1;
                else if (e1.timestamp < e2.timestamp)
                    res = -1;
            }

            // The hash code difference keeps two distinct entries with equal count and time from
            // comparing as 0, which the TreeSet would treat as the same element.
            return (res == 0) ? (e1.hashCode() - e2.hashCode()) : res;
        }
    }

    public CMFrequencyCache(String name, CMCacheEntryScale scale, int maxEntries, long maxBytes)
    {
        super(name, scale, maxEntries, maxBytes);

        m_priorityQueue = new TreeSet<CMFrequencyCache<K,V>.FrequencyEntry>(new FrequencyEntryComparator());
    }

    // Implementations of the entry-ordering functions all derived classes
    // must implement to do any work.
    protected CMCacheEntry newEntry(K key, V value)
    {
        return new FrequencyEntry(key, value);
    }

    protected synchronized void addEntry(CMCacheEntry entry)
    {
        m_priorityQueue.add((FrequencyEntry) entry);
    }

    protected synchronized void touchEntry(CMCacheEntry entry)
    {
    	CMFrequencyCache<K,V>.FrequencyEntry freEntry = (CMFrequencyCache<K,V>.FrequencyEntry) entry;

        // Remove/re-add in order to get object to be properly sorted in the tree
        m_priorityQueue.remove(freEntry);
        // The change must happen while the entry is outside the set; changing hitCount while it is
        // inside would leave it where the set can no longer find it.
        freEntry.touch();
        m_priorityQueue.add(freEntry);
    }

    /**
     * A new value for an existing key counts as a touch.
     */
    protected synchronized void keyRebound(CMCacheEntry entry)
    {
        touchEntry(entry);
    }

    protected synchronized void removeEntry(CMCacheEntry entry)
    {
        m_priorityQueue.remove(entry);
    }

    protected CMCacheEntry getNextEntryForEviction()
    {
        return m_priorityQueue.first();
    }

    public synchronized void clear()
    {
        super.clear();

        m_priorityQueue.clear(); // Notice, it's important to clear here or you'll get empty
        // entries taking up heap space from pointless references
        // as you eventually garbage collect the entire cache.
    }

    public synchronized String dumpInOrder()
    {
        StringBuffer buf = new StringBuffer();

        Iterator<CMFrequencyCache<K, V>.FrequencyEntry> inOrder = m_priorityQueue.iterator();

        while (inOrder.hasNext())
        {
        	CMFrequencyCache<K,V>.FrequencyEntry current = inOrder.next();

            buf.append(current.key.toString()).append("->").append(current.value.toString()).append("(").append(current.hitCount).append(")");

            if (inOrder.hasNext())
                buf.append(", ");
        }

        return buf.toString();
    }
}
