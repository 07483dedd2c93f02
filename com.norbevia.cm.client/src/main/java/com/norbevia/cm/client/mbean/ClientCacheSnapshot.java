/*
 * Serializable value holding one read of the cache counters; its fields are set only through the
 * constructors and exposed by getters, with no setters.
 */
package com.norbevia.cm.client.mbean;

import java.io.Serializable;

public class ClientCacheSnapshot
implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private long totalTime;
    private long maxTime;
	private long minTime;
	private double stdDev;
	private int count = 0;
	private long dataLength;

	@SuppressWarnings("unused")
	private ClientCacheSnapshot()
	{
		totalTime = maxTime = minTime = 0;
		stdDev = 0.0;
		dataLength = 0;
	}

	public ClientCacheSnapshot(int count, long maxTime, long minTime,
			long totalTime, double stdDev, long dataLength)
	{
		// Calls the private constructor to zero the fields first, then overwrites each with the
		// given value.
		this();
		this.count = count;
		this.maxTime = maxTime;
		this.minTime = minTime;
		this.totalTime = totalTime;
		this.stdDev = stdDev;
		this.dataLength = dataLength;
	}

	public long getTotalTime()
	{
		return totalTime;
	}

	public long getMaxTime()
	{
		return maxTime;
	}

	public long getMinTime()
	{
		return minTime;
	}

	public double getStdDev()
	{
		return stdDev;
	}

	public int getCount()
	{
		return count;
	}

	public long getDataLength()
	{
		return dataLength;
	}
}
