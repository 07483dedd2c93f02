package com.norbevia.cm.util.caching;

import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.util.CMPerfAlarm;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Base for the size- and byte-bounded caches. Entries live in m_entries; the eviction order is
 * kept by the subclass through the abstract hooks below, always called while holding this object's
 * monitor.
 */
public abstract class AbstractCMCache<K, V> extends AbstractCountersCache<K, V>
{
    // Inner Cache Entry Class 
    protected class CMCacheEntry
    {
        public K key;

        public V value;

        // NOTE: Derived classes will add additional fields relevant to the
        // relevant caching strategy that they store in order to manage a global
        // ordering of the current items in their cache.

        public CMCacheEntry(K key, V value)
        {
            this.key = key;
            this.value = value;
        }
    }

    // Member Variables
    protected long m_maxBytes;

    protected int m_maxSize;

    protected ConcurrentHashMap<K, CMCacheEntry> m_entries;

    /**
     * Running sum of m_scale.weigh over the current values. It is only correct if weigh returns
     * the same number for a value each time it is asked.
     */
    protected long m_currentBytes;

    protected CMCacheEntryScale m_scale;

    /**
     * Set when an alarm was raised. It stops later alarms only when CACHE_RATIO_ALARM_ONE_TIME is
     * set.
     */
    private boolean firedAlarm_ = false;

    /**
     * True while the hit/eviction ratio is failing, so the alarm fires once per failure instead of
     * on every hit or eviction.
     */
    private boolean inRatioFailedState_ = false;

    public AbstractCMCache(String name, CMCacheEntryScale scale, int maxEntries, long maxBytes)
    {
        super(name);

        m_scale = scale;

        m_maxBytes = maxBytes;
        m_maxSize = maxEntries;

        m_entries = new ConcurrentHashMap<K, CMCacheEntry>();

        // A null scale falls back to the default scale, which weighs everything as 0, so the byte
        // limit never triggers.
        if (m_scale == null)
            m_scale = new CMDefaultCacheEntryScale();
    
    }

    // Derived class implementations use the functions below to create and manage
    // their own data structures for defining an ordering over their current
    // entries which dictates what is evicted first.

    // To accommodate multithreaded access this function, touchEntry and
    // removeEntry are called from within synchronized blocks.

    // Returns the entry that should be evicted next, or null if there is none.
    protected abstract CMCacheEntry getNextEntryForEviction();

    // This function is called whenever a key is given a new value in the
    // cache. This entry is assumed to have had its contents updated already.
    protected abstract void keyRebound(CMCacheEntry entry);

    // This function is called with an CMCacheEntry representing a newly
    // added key/value pair. The entry was created in newEntry but is passed in for convenience
    protected abstract void addEntry(CMCacheEntry entry);

    // This function is called to cue the derived class that a given entry
    // has been touched. Reminder that 'touched' depends on your cache strategy.
    // This entry is the same entry previously returned by the derived cache
    // in the newEntry function.
    protected abstract void touchEntry(CMCacheEntry entry);

    // This function is called when an entry has been removed from the cache.
    // After it returns, getNextEntryForEviction must not return that entry again.
    // This entry is the same previously returned by the derived cache
    // in the newEntry function.
    protected abstract void removeEntry(CMCacheEntry entry);

    // Pass along the key and value data and CMCache will return an CMCacheEntry
    // representing them. The CMCacheEntry object that is returned should have
    // any additional data the derived class has deemed they want to keep.
    // This CMCacheEntry object will be used for the above functions.
    protected abstract CMCacheEntry newEntry(K key, V value);

    // Evicting is simply getting an entry, and removing the key and value
    // stored in the entry from the data structure.
    protected synchronized CMCacheEntry evictLeastImportantEntry()
    {
        CMCacheEntry entry = getNextEntryForEviction();

        if (entry != null)
        {
            // Counted as one eviction before remove. remove updates the byte total and calls
            // removeEntry, so the subclass stops offering this entry.
            eviction(1);
            remove(entry.key);
        }

        return entry;
    }

    // Having all of the global ordering dealt with elsewhere means that
    // the below functions become just a matter of dealing with an object 'entry'
    // and simply editing the data b/w object's key and value fields.
    public synchronized void add(K key, V value)
    {
        CMCacheEntry entry = m_entries.get(key);

        if (entry != null)
        {
            // The old weight must be taken before the value is replaced, so the byte total moves
            // by the difference. For example, going from 40 to 100 bytes adds 60.
            long oldSize = m_scale.weigh(entry.value);

            entry.value = value;
            keyRebound(entry);
            m_currentBytes += (m_scale.weigh(entry.value) - oldSize);
        }
        else
        {
        	// Counts only keys that are new; a rebind of an existing key is not reported as an
        	// add.
        	reportAdd();

            entry = newEntry(key, value);            
            m_entries.put(key, entry);
            addEntry(entry);

            m_currentBytes += m_scale.weigh(value);
        }

        // Runs after every add, so the cache can go over a limit only until this call evicts back
        // down.
        adjust();
    }

    public V get(K key)
    {
        V result = null;
        CMCacheEntry entry = m_entries.get(key);

        if (entry != null)
        {
            hit();

            // The map lookup runs without the lock, but the subclass ordering structure is not
            // thread-safe, so touching needs the monitor.
            synchronized (this)
            {
                touchEntry(entry);
            }

            result = entry.value;
        }
        else
        {
            reportMiss();
        }

        return result;
    }

    private void hit()
    {
        reportHit();
        fireAlarm();
    }

    // A 'peek' is the same as a 'get' minus any reference to moving the entry
    public V peek(K key)
    {
        V result = null;
        CMCacheEntry entry = m_entries.get(key);

        if (entry != null)
            result = entry.value;

        return result;
    }

    public V remove(K key)
    {
        V result = null;
        CMCacheEntry entry = m_entries.remove(key);

        if (entry != null)
        {
            result = entry.value;

            synchronized (this)
            {
                removeEntry(entry);
                // The weight of the value being removed is subtracted under the same lock that add
                // uses to change the total.
                m_currentBytes -= m_scale.weigh(result); // reduce byte count by current value
            }
        }

        return result;
    }

    public synchronized void clear()
    {
        // The subclass ordering structure is not cleared here. Subclasses that keep one must
        // override clear and call super.
        m_entries.clear();

        m_currentBytes = 0L;
    }

    // Functions used to check whether or not there are currently too many elements
    // (in the case of entries) or too many bytes compared to the max allowed values.
    protected synchronized boolean maxEntriesReached()
    {
        // A limit of 0 or less means no limit. Eviction begins only when the size is strictly
        // greater than the limit.
        return (getMaxSize() > 0) && (size() > getMaxSize());
    }

    protected synchronized boolean maxBytesReached()
    {
        return (getMaxBytes() > 0L) && (byteSize() > getMaxBytes());
    }

    protected synchronized void adjust()
    {
        // Evict by entry count first, then by byte count if still over the byte limit.
        if (maxEntriesReached())
            evictCount(size() - getMaxSize());

        if (maxBytesReached())
            evictBytes(byteSize() - getMaxBytes());
    }

    // Evictions
    public synchronized void evict()
    {
        // Evicts a quarter of the entries, rounded up.
        evictPercent(0.25f);
    }

    public synchronized void evictBytes(long bytes)
    {
        if (byteSize() == 0L)
            return;

        // When the request covers everything, all entries are counted as evicted and the cache is
        // cleared in one step instead of looping.
        if (bytes >= byteSize())
        {
            eviction(size());
            clear();
        }
        else
        {
            // Keeps evicting until the weights removed cover the request, so it may overshoot by
            // up to one entry's weight.
            while ((bytes > 0L) && (size() > 0))
            {
                CMCacheEntry entry = evictLeastImportantEntry();
                bytes -= m_scale.weigh(entry.value);
            }
        }
    }

    private void eviction(int evictionCount)
    {
        reportEvictions(evictionCount);
        fireAlarm();
    }

    /**
     * Checks the ratio on every hit and eviction. When no alarm may fire, it only refreshes the
     * failed-state flag, so a later recovery re-arms the alarm.
     */
    private void fireAlarm()
    {
        if (shouldFireAlarm())
        {
            inRatioFailedState_ = firedAlarm_ = CMPerfAlarm.alarmRatioViolation(getHitCount(),
                    getEvictionCount(), "AbstractCMCache", m_name);
        }
        else
        {
            inRatioFailedState_ = CMPerfAlarm.isRatioFail(getHitCount(), getEvictionCount());
        }
    }

    private boolean shouldFireAlarm()
    {
        return (!firedAlarm_ || !AdvancedSettings.CACHE_RATIO_ALARM_ONE_TIME) && !inRatioFailedState_;
    }

    public synchronized void evictCount(int count)
    {
        // Asking for more entries than are present clears the whole cache and counts only the
        // entries that existed.
        if (count > size())
        {
            eviction(size());
            clear();
        }
        else
        {
            while ((count > 0) && (size() > 0))
            {
                evictLeastImportantEntry();
                --count;
            }
        }
    }

    public synchronized void evictPercent(float percent)
    {
        // Rounds up, so any nonzero percent on a non-empty cache evicts at least one entry. For
        // example, 10 entries at 0.25 evict 3.
        int toRemove = (int) Math.ceil(size() * percent);

        if (toRemove > 0)
            evictCount(toRemove);
    }

    public int size()
    {
        return m_entries.size();
    }

    public long byteSize()
    {
        // Read without the lock, so the value may be stale while another thread is inside add or
        // remove.
        return m_currentBytes;
    }

    public long getMaxBytes()
    {
        return m_maxBytes;
    }

    public int getMaxSize()
    {
        return m_maxSize;
    }

    public synchronized void setMaxBytes(long maxBytes)
    {
        m_maxBytes = maxBytes;
        adjust();
    }

    public synchronized void setMaxSize(int maxElements)
    {
        m_maxSize = maxElements;
        adjust();
    }

    protected void setScale(CMCacheEntryScale scale)
    {
        m_scale = scale;
    }
}
