package com.norbevia.perfMonitor;

/**
 * Times intervals into a PerfMeasure: each start and stop pair adds the elapsed milliseconds as one
 * sample.
 */
public interface PerfTimer {
	public void start();

	/**
	 * @return the elapsed time in milliseconds, 0 when nothing was timed
	 */
	public long stop();

	public boolean isStarted();

	/**
	 * The measure that every sample of this timer is added to.
	 */
	public PerfMeasure getMeasure();
}
