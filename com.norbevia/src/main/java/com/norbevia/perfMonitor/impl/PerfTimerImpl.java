/*
 * Times one interval for a PerfMeasure using tick counts from CMExternalUtils. It keeps start and
 * finish ticks in instance fields, so every thread that uses one instance shares them. stop turns
 * a positive tick difference into rounded milliseconds, adds it to the measure when enabled, and
 * returns it.
 */
package com.norbevia.perfMonitor.impl;

import com.norbevia.cm.util.CMExternalUtils;
import com.norbevia.perfMonitor.PerfMeasure;
import com.norbevia.perfMonitor.PerfTimer;

public class PerfTimerImpl implements PerfTimer
{
	private long nStartTicks;
	private long nFinishTicks;
	private PerfMeasure mEntry = null;
	private boolean m_started;
	public PerfTimerImpl(PerfMeasure entry)	{	mEntry = entry;	}
	public PerfMeasure getMeasure()	{	return mEntry;	}

	public void start()
	{
		try
		{
			nStartTicks = getSystemTicks();
			m_started = true;
		}
		catch (Throwable t)
		{
		} // do nothing on an error
	}

	/**
	 * A failed tick read yields 0 instead of an exception.
	 */
	protected long getSystemTicks()
	{
		long ticks = 0;
		try
		{
			ticks = CMExternalUtils.getTicks();
		}
		catch (Exception e)
		{
			ticks = 0L;
		}
		return ticks;
	}

	public long stop()
	{
		long nTotalMillis = 0;

		try
		{
			nFinishTicks = getSystemTicks();
			m_started = false;
		}
		catch (Throwable t)
		{
		} // do nothing on an error

		// Start 1000 and stop 1500 give 500 ticks, which are then converted, while a zero or
		// negative difference returns 0 and records nothing.
		long nTotalTicks = (nFinishTicks - nStartTicks);
		if (nTotalTicks > 0)
		{
			nTotalMillis = ticksToMillisRounded(nTotalTicks);
			// The duration is returned even when the measure is disabled, but it is only added
			// while enabled.
			if (mEntry.isEnabled()) 	{	mEntry.incr(nTotalMillis);	}
		}
		// else do nothing if the elapsed ticks are not positive

		return nTotalMillis;
	}

	protected long ticksToMillisRounded(long totalTicks)
	{
		return CMExternalUtils.ticksToMillisRounded(totalTicks);
	}

	public boolean isStarted() {	return m_started;	}
}
