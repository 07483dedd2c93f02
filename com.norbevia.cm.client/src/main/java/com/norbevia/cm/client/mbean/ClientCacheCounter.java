/*
 * Accumulates timing and data-length samples under a lock and turns them into a snapshot with
 * count, extremes, total and standard deviation.
 */
package com.norbevia.cm.client.mbean;

public class ClientCacheCounter implements ClientCacheCounterMBean
{
    private long totalTime = 0;
	/**
	 * Starting the extremes at the opposite bounds makes the first addData set both maxTime and
	 * minTime.
	 */
	private long maxTime = Long.MIN_VALUE;
	private long minTime = Long.MAX_VALUE;
	private long valueSquared = 0;
	private int count = 0;
	private long dataLength = 0;
	
    public synchronized void addData(long time, long dataLength)
    {
	if(maxTime < time)
	    maxTime = time;

	if(minTime > time)
	    minTime = time;

	totalTime += time;
	valueSquared += time * time;
	count ++;
	this.dataLength += dataLength;
    }

    public synchronized ClientCacheSnapshot getClientCacheSnapshot ()
    {
	// Standard deviation computed as sqrt(E[x^2] - E[x]^2)
	double count = this.count;
	// The local double count shadows the field, so this division is floating point; for times 2
	// and 4 the total is 6, the sum of squares 20, the average 3, and the standard deviation
	// sqrt(10 - 9) = 1.
	double avg = totalTime/count;
	double avgSqr = avg * avg;
	double stdDev = Math.sqrt((double)valueSquared/count - avgSqr );
	return new ClientCacheSnapshot(
		this.count,
		maxTime, minTime, totalTime, stdDev, this.dataLength);
    }
}
