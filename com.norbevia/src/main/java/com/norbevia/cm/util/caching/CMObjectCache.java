/*
 * Declares the operations every cache type offers: storing and reading values, entry and byte
 * limits, several ways to force eviction, and hit, miss and eviction counters. CMCacheFactory
 * returns caches through this type.
 */
package com.norbevia.cm.util.caching;

public abstract interface CMObjectCache<K, V>
{
	public void add(K key, V value);
	public V remove(K key);
	public V get(K key);
	public V peek(K key);
	public void clear();

	public int getMaxSize();
	public void setMaxSize(int maxElements);

	public long getMaxBytes();
	public void setMaxBytes(long maxBytes);

	public int size();
	public long byteSize();

	public void evict();
	public void evictPercent(float percent);
	public void evictBytes(long bytes);
	public void evictCount(int count);

	public long getHitCount();
    public long getMissCount();
	public double getHitMissRatio();
	public void resetHitAndMissCounts();

	public long getEvictionCount();
	public void resetEvictionCount();

	public void resetAllCounters();
}
