/*
 * Times intervals for a PerfMeasure as PerfTimerImpl does, but it keeps start and finish ticks per
 * thread through a ThreadLocal. Threads can therefore time overlapping intervals on one instance.
 * start records nothing while the measure is disabled, and stop records only after a start on the
 * same thread.
 */
package com.norbevia.perfMonitor.impl;

import com.norbevia.cm.util.CMExternalUtils;
import com.norbevia.perfMonitor.PerfMeasure;
import com.norbevia.perfMonitor.PerfTimer;

public class PerfTimerThreadLocalImpl implements PerfTimer
{
	private static class TimerState
	{
		long nStartTicks;
		long nFinishTicks;
		boolean m_started;
	}

	private static class ThreadLocalState extends ThreadLocal
	{
		/**
		 * Called the first time a thread reads the value, so getState never returns null.
		 */
		public Object initialValue()	{	return new TimerState();	}
		public TimerState getState()
		{
			return (TimerState) super.get();
		}
	}

	/**
	 * Each timer instance has its own ThreadLocal, so states of different timers never mix.
	 */
	private ThreadLocalState mState = new ThreadLocalState();
	private PerfMeasure mEntry = null;
	public PerfTimerThreadLocalImpl(PerfMeasure entry)	{	mEntry = entry;	}
	public PerfMeasure getMeasure()	{	return mEntry;	}

	public void start()
	{
		// If the measure is enabled only after start, the later stop finds m_started false and
		// records nothing.
		if (mEntry.isEnabled())
		{
			TimerState state = mState.getState();
			try
			{
				state.nStartTicks = getSystemTicks();
				state.m_started = true;
			}
			catch (Throwable t)
			{
			} // do nothing on an error
		}
	}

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

		TimerState state = mState.getState();

		if (mEntry.isEnabled() && state.m_started)
		{
			boolean bRecordTicks = true;
			// Cleared before the tick read, so a failed read still ends the interval and a
			// repeated stop records nothing.
			state.m_started = false;
			try
			{
				state.nFinishTicks = getSystemTicks();
			}
			catch (Throwable t)
			{
				bRecordTicks = false;
			} // do nothing on an error

			if (bRecordTicks)
			{
				// Start 2000 and finish 2600 give 600 ticks, which are converted to milliseconds
				// and added to the measure.
				long nTotalTicks = (state.nFinishTicks - mState.getState().nStartTicks);
				if (nTotalTicks > 0)
				{
					nTotalMillis = ticksToMillisRounded(nTotalTicks);
					mEntry.incr(nTotalMillis);
				}
				// else do nothing if the elapsed ticks are not positive
			}
		}
		// else do nothing if disabled or not started

		return nTotalMillis;
	}

	protected long ticksToMillisRounded(long totalTicks)
	{
		return CMExternalUtils.ticksToMillisRounded(totalTicks);
	}

	/**
	 * Reports only the calling thread's state.
	 */
	public boolean isStarted() {	return mState.getState().m_started;	}
}
