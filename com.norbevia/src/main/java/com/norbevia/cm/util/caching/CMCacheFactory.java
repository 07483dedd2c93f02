/*
 * Builds a CMObjectCache for a numeric strategy code: a recency cache, a frequency cache, or a
 * promotion cache over two recency caches. Any other code, including 2, returns null.
 */
package com.norbevia.cm.util.caching;

public class CMCacheFactory
{
    public static final int CACHE_STRATEGY_LRU = 0;

    public static final int CACHE_STRATEGY_LFU = 1;

    public static final int CACHE_STRATEGY_DOUBLE_LRU = 3;

    public static final float DEFAULT_CACHE_DIVISION = 0.6f;

    /**
     * Same as the full overload with DEFAULT_CACHE_DIVISION; this one takes the name first and the
     * strategy second.
     */
    public static <K, V> CMObjectCache<K, V> createCache(String name, int strategy, int maxEntries,
        long maxBytes, CMCacheEntryScale scale)
    {
        return CMCacheFactory.createCache(strategy, name, scale, maxEntries,
            maxBytes, DEFAULT_CACHE_DIVISION);
    }

	public static <K, V> CMObjectCache<K, V> createCache(int strategy, String name,
        CMCacheEntryScale scale, int maxEntries, long maxBytes, float cacheDivision)
    {
        CMObjectCache<K, V> result = null;
        switch (strategy)
        {
            case CACHE_STRATEGY_LRU:
                result = new CMRecencyCache<K, V>(name, scale, maxEntries, maxBytes);
                break;
            case CACHE_STRATEGY_LFU:
                result = new CMFrequencyCache<K, V>(name, scale, maxEntries, maxBytes);
                break;
            case CACHE_STRATEGY_DOUBLE_LRU:
                // The inner caches start with zero limits; CMPromotionCache's constructor then
                // sets their entry limits by splitting maxEntries, 100 entries at 0.6 giving 60
                // and 40, and keeps their byte limit at zero.
                CMRecencyCache<K, V> primaryRecencyCache = new CMRecencyCache<K, V>(name + ".primaryRecencyCache", scale,
                    0, 0L);
                CMRecencyCache<K, V> secondaryRecencyCache = new CMRecencyCache<K, V>(name + ".secondaryRecencyCache", scale,
                    0, 0L);

                result = new CMPromotionCache<K, V>(name, maxEntries, maxBytes,
                    cacheDivision, primaryRecencyCache, secondaryRecencyCache);
                break;
            default:
                break;
        }
        return result;
    }
}
