/*
 * Keeps four per-name performance counters (hits, misses, evictions, adds) for a cache and exposes
 * their current-period counts. Subclasses call the protected report methods as cache events
 * happen, and callers read or reset the counts through the public methods that CMObjectCache
 * declares. AbstractCMCache also feeds the hit and eviction counts into its ratio alarm.
 */
package com.norbevia.cm.util.caching;

import com.norbevia.perfMonitor.PerfCounter;
import com.norbevia.perfMonitor.PerfMonitor;

/**
 * Keeps the hit, miss, eviction and add perf counters. Each is named
 * com.norbevia.cm.cache.<name>.<kind>, so two caches with the same name report into the same
 * counters.
 */
public abstract class AbstractCountersCache<K, V> implements CMObjectCache<K, V>
{
	/**
	 * Each counter is shared with any other cache built under the same name, so a reset here also
	 * clears that cache's counts.
	 */
	protected PerfCounter m_perfCounterHits;
	protected PerfCounter m_perfCounterMisses;
	protected PerfCounter m_perfCounterEvictions;
	protected PerfCounter m_perfCounterAdds;

	protected String m_name;

	public AbstractCountersCache(String name)
	{      
        m_name = name;

        m_perfCounterHits = PerfMonitor.getCounter("com.norbevia.cm.cache." + m_name + ".hits",
          "The number of " + m_name + " hits.", 
          6);

        m_perfCounterMisses = PerfMonitor.getCounter("com.norbevia.cm.cache." + m_name + ".misses",
          "The number of " + m_name + " misses.", 
          6);

        m_perfCounterEvictions = PerfMonitor.getCounter("com.norbevia.cm.cache." + m_name + ".evictions",
        "The nuber of " + m_name + " evictions", 
        6);

        m_perfCounterAdds = PerfMonitor.getCounter("com.norbevia.cm.cache." + m_name + ".adds",
        "The number of unique adds to the " + m_name,
        6);
	}

	protected void reportAdd()
	{
		m_perfCounterAdds.incr();
	}

	protected void resetAddCounter()
	{
		m_perfCounterAdds.resetPeriod();
	}

	protected void reportHit()
	{
        m_perfCounterHits.incr();
    }

    protected void reportMiss()
    {
        m_perfCounterMisses.incr();
    }

    /**
     * Reads the current period only, so the value drops back after resetHitAndMissCounts or
     * resetAllCounters.
     */
    public long getHitCount()
    {
        return m_perfCounterHits.getThisPeriodCount();
    }
    
    /**
     * Returns the hit share of all lookups, not hits divided by misses: 3 hits and 1 miss give 3 /
     * 4 = 0.75, and no lookups at all give 0.0 rather than dividing by zero.
     */
    public double getHitMissRatio()
    {
    	double hits = getHitCount();
    	double misses = getMissCount();

    	if ((hits == 0.0) && (misses == 0.0))
    		return 0.0;

    	return hits / (hits + misses);
    }

    public long getMissCount()
    {
        return m_perfCounterMisses.getThisPeriodCount();
    }

    public void resetHitAndMissCounts()
    {
        m_perfCounterHits.resetPeriod();
        m_perfCounterMisses.resetPeriod();
    }

    protected void reportEviction()
    {
        m_perfCounterEvictions.incr();
    }

    /**
     * Adds a whole batch in one step, as when a cache is cleared at once.
     */
    protected void reportEvictions(long evictionCount)
    {
        m_perfCounterEvictions.incr(evictionCount);
    }

    public long getEvictionCount()
    {
        return m_perfCounterEvictions.getThisPeriodCount();
    }

    public void resetEvictionCount()
    {
        m_perfCounterEvictions.resetPeriod();
    }

    // Resets the eviction, hit, miss and add counters.
	public void resetAllCounters()
	{
		resetEvictionCount();
		resetHitAndMissCounts();
		resetAddCounter();
	}
}
