package com.norbevia.perfMonitor.impl;

import com.norbevia.perfMonitor.PerfEntry;

/**
 * Target of the perf monitor's output. A recording calls initialize once, then for each pass
 * beforeOutput, outputToSystem for each entry and afterOutput, and close at the end.
 */
public interface PerfOutput
{
	public void initialize();

	public void beforeOutput();

	/**
	 * bLastPeriod is true when PerfMonitor reset the period values just before this call.
	 */
	public void outputToSystem(String sEntry, PerfEntry entry, boolean bLastPeriod);

	public void afterOutput();

	public void close();
}
