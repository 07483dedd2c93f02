/*
 * Splits a cache into two inner caches: keys enter the primary cache, and a key that is read or
 * added again moves to the promotion cache, so repeat use protects it from the churn of one-off
 * keys. The entry limit is shared between the two by the division fraction, while the byte limit
 * is kept here across both tiers because the inner caches get none. Hits, misses and adds are
 * counted on this cache's own counters, and evictions are read from the inner caches.
 */
package com.norbevia.cm.util.caching;

public class CMPromotionCache<K, V> extends AbstractCountersCache<K, V>
{
    private CMObjectCache<K, V> m_primaryCache;

    private CMObjectCache<K, V> m_promotionCache;

    private float m_cacheDivision;

    private long m_maxBytes;

    private int m_maxEntries;

    public CMPromotionCache(String name, int maxEntries, long maxBytes, float cacheDivision,
            CMObjectCache<K, V> primaryCache, CMObjectCache<K, V> promotionCache)
    {
    	super(name);

        m_primaryCache = primaryCache;
        m_promotionCache = promotionCache;

        m_cacheDivision = cacheDivision;
        m_maxBytes = maxBytes;
        m_maxEntries = maxEntries;

        // Truncates toward zero, and the promotion cache takes the rest: 10 entries at 0.6 give 6
        // and 4. A limit of 0 gives both tiers 0.
        int primaryMaxEntries = (int) (m_maxEntries * m_cacheDivision);

        int promotionMaxEntries = m_maxEntries - primaryMaxEntries;

        // No byte limit on the primary internal cache; byte limits are
        // enforced by this class
        m_primaryCache.setMaxBytes(0);
        m_primaryCache.setMaxSize(primaryMaxEntries);

        // No byte limit on the promotion internal cache; byte limits are
        // enforced by this class
        m_promotionCache.setMaxBytes(0);
        m_promotionCache.setMaxSize(promotionMaxEntries);
    }

    public synchronized void add(K key, V value)
    {
    	// Order matters: a key already promoted is updated in place; a key found in the primary
    	// cache is removed there before being added to the promotion cache, so it never sits in
    	// both; only a key new to both counts as an add.
    	if (m_promotionCache.peek(key) != null)
    	{
    		m_promotionCache.add(key, value);
    	}
    	else if (m_primaryCache.peek(key) != null)
        {
            m_primaryCache.remove(key);

            m_promotionCache.add(key, value);
        }
        else
        {
        	reportAdd();
            m_primaryCache.add(key, value);
        }

        adjustForMaxBytes();
    }

    public synchronized V get(K key)
    {
        V result = m_promotionCache.get(key);

        if (result == null)
        {
            // A primary hit moves the key to the promotion cache, so the key's next read finds it
            // in the upper tier.
            result = m_primaryCache.get(key);

            if (result != null)
            {
                V value = m_primaryCache.remove(key);
                m_promotionCache.add(key, value);
            }
        }

        if (result != null)
        	reportHit();
        else
        	reportMiss();

        return result;
    }

    /**
     * Looks in both tiers without moving the key or counting a hit or miss.
     */
    public synchronized V peek(K key)
    {
        V result = m_promotionCache.peek(key);

        if (result == null)
            result = m_primaryCache.peek(key);

        return result;
    }

    public synchronized V remove(K key)
    {
        V result = null;

        if (m_promotionCache.peek(key) != null)
            result = m_promotionCache.remove(key);

        // Both tiers are checked; if both held the key, the primary value is the one returned.
        if (m_primaryCache.peek(key) != null)
            result = m_primaryCache.remove(key);


        return result;
    }

    public synchronized void clear()
    {
        m_promotionCache.clear();
        m_primaryCache.clear();
    }

    private synchronized void adjustForMaxBytes()
    {
        long currentSize = byteSize();

        // Only runs with a positive byte limit; at a limit of 1000 and 1200 bytes held, it asks
        // evictBytes for 200.
        if ((m_maxBytes > 0) && ((currentSize - getMaxBytes()) > 0))
            evictBytes(currentSize - getMaxBytes());
    }

    public synchronized void evict()
    {
        m_primaryCache.evict();
        m_promotionCache.evict();
    }

    public synchronized void evictBytes(long bytes)
    {
    	if (byteSize() == 0L)
    		return;

        // Works toward a target total rather than counting freed bytes; a target at or below zero
        // empties both tiers by count.
        long aimingFor = byteSize() - bytes;

        if (aimingFor <= 0)
        {
            m_primaryCache.evictCount(m_primaryCache.size());
            m_promotionCache.evictCount(m_promotionCache.size());
        }
        else
        {
            while ((byteSize() > aimingFor) && (m_primaryCache.size() != 0
                    || m_promotionCache.size() != 0))
            {
                // Evicts one entry at a time from the larger tier, primary on a tie: with 3
                // primary and 2 promoted entries the order runs primary, primary, then promotion.
                // The loop also stops once both tiers are empty.
                if (m_primaryCache.size() >= (m_promotionCache.size()))
                    m_primaryCache.evictCount(1);
                else
                    m_promotionCache.evictCount(1);
            }
        }
    }

    public synchronized void evictBytesFromPrimaryCache(long bytes)
    {
        m_primaryCache.evictBytes(bytes);
    }

    public synchronized void evictBytesFromPromotionCache(long bytes)
    {
        m_promotionCache.evictBytes(bytes);
    }

    public synchronized void evictCount(int count)
    {
        if (count <= 0)
            return;

        // Splits the request by the division, rounding the primary share up: 4 at 0.6 gives 3 from
        // primary and 1 from promotion.
        int primaryCacheRemoval = (int) Math.ceil(count * m_cacheDivision);
        int promotionCacheRemoval = count - primaryCacheRemoval;

        int primaryCacheLeftOver = primaryCacheRemoval - m_primaryCache.size();
        int promotionCacheLeftOver = promotionCacheRemoval - m_promotionCache.size();

        // When both tiers can cover their share, or neither can, each gets its own share;
        // otherwise the short tier is emptied and its shortfall moves to the other, so 4 with 1
        // primary and 5 promoted entries removes the 1 primary and 3 promoted.
        if ((primaryCacheLeftOver <= 0) && (promotionCacheLeftOver <= 0)
                || ((primaryCacheLeftOver > 0) && (promotionCacheLeftOver > 0)))
        {
            m_primaryCache.evictCount(primaryCacheRemoval);
            m_promotionCache.evictCount(promotionCacheRemoval);
        }
        else if ((primaryCacheLeftOver) > 0)
        {
            m_primaryCache.evictCount(m_primaryCache.size());
            m_promotionCache.evictCount(promotionCacheRemoval + primaryCacheLeftOver);
        }
        else if ((promotionCacheLeftOver) > 0)
        {
            m_promotionCache.evictCount(m_promotionCache.size());
            m_primaryCache.evictCount(primaryCacheRemoval + promotionCacheLeftOver);
        }
    }

    public synchronized void evictCountFromPrimaryCache(int count)
    {
        m_primaryCache.evictCount(count);
    }

    public synchronized void evictCountFromPromotionCache(int count)
    {
        m_promotionCache.evictCount(count);
    }

    public synchronized void evictPercent(float percent)
    {
        m_primaryCache.evictPercent(percent);
        m_promotionCache.evictPercent(percent);
    }

    public synchronized void evictPercentFromPrimaryCache(float percent)
    {
        m_primaryCache.evictPercent(percent);
    }

    public synchronized void evictPercentFromPromotionCache(float percent)
    {
        m_promotionCache.evictPercent(percent);
    }

    public synchronized long byteSize()
    {
        return m_promotionCache.byteSize() + m_primaryCache.byteSize();
    }

    public long getPrimaryCacheCurrentBytes()
    {
        return m_primaryCache.byteSize();
    }

    public long getPromotionCacheCurrentBytes()
    {
        return m_promotionCache.byteSize();
    }

    public int size()
    {
        return m_promotionCache.size() + m_primaryCache.size();
    }

    public long getPrimaryCacheCurrentCount()
    {
        return m_primaryCache.size();
    }

    public long getPromotionCacheCurrentCount()
    {
        return m_promotionCache.size();
    }

    /**
     * Returns this cache's byte limit; the inner caches' byte limits stay at zero.
     */
    public long getMaxBytes()
    {
        return m_maxBytes;
    }

    public int getMaxSize()
    {
        return m_maxEntries;
    }

    public synchronized void setCacheDivision(float division)
    {
        m_cacheDivision = division;

        // Resizes both inner entry limits together, keeping their sum at m_maxEntries; the byte
        // limit is not rechecked.
        int primaryMaxEntries = (int) (m_maxEntries * m_cacheDivision);

        int promotionMaxEntries = m_maxEntries - primaryMaxEntries;

        m_primaryCache.setMaxSize(primaryMaxEntries);
        m_promotionCache.setMaxSize(promotionMaxEntries);
    }

    public float getCacheDivision()
    {
        return m_cacheDivision;
    }

    public synchronized void setMaxBytes(long maxBytes)
    {
        m_maxBytes = maxBytes;
        adjustForMaxBytes();
    }

    /**
     * Keeps the current division and splits the new limit the same way as the constructor.
     */
    public synchronized void setMaxSize(int maxElements)
    {
        m_maxEntries = maxElements;

        int primaryMaxEntries = (int) (m_maxEntries * m_cacheDivision);

        int promotionMaxEntries = m_maxEntries - primaryMaxEntries;

        m_primaryCache.setMaxSize(primaryMaxEntries);
        m_promotionCache.setMaxSize(promotionMaxEntries);
    }

    /**
     * Sums the inner caches' eviction counts; this cache's own eviction counter is left out.
     */
    public long getEvictionCount()
    {
        return m_primaryCache.getEvictionCount() + m_promotionCache.getEvictionCount();
    }

    /**
     * Resets go to this cache's counters and to both inner caches, so later sums and ratios start
     * together.
     */
    public void resetAllCounters()
    {
    	super.resetAllCounters();
        m_primaryCache.resetAllCounters();
        m_promotionCache.resetAllCounters();
    }

    public void resetEvictionCount()
    {
    	super.resetEvictionCount();
        m_primaryCache.resetEvictionCount();
        m_promotionCache.resetEvictionCount();
    }

    public void resetHitAndMissCounts()
    {
    	super.resetHitAndMissCounts();
        m_primaryCache.resetHitAndMissCounts();
        m_promotionCache.resetHitAndMissCounts();
    }
}
