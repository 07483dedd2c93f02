/*
 * Keeps a rolling history of counter values in a fixed ring of time intervals. head is the
 * interval now collecting and tail is the oldest one kept. update advances head once the current
 * interval's duration has passed, then adds the live counters' state into it. Readers get copies
 * built with newInstance and update, so later updates do not change what they hold.
 */
package com.norbevia.cm.diagnostics;

import java.util.ArrayList;
import java.util.List;

public class History 
{
	public static class Interval 
	{
		public long timestamp;
		public Counter[] counters;

		protected Interval(Counter[] counters) 
		{
			this.counters = new Counter[counters.length];
			for (int i=0; i<counters.length; i++)
			{
				this.counters[i] = counters[i].newInstance();
			}
		}

		protected Interval(Interval src) 
		{
			timestamp = src.timestamp;

			counters = new Counter[src.counters.length];
			for (int i=0; i<counters.length; i++)
			{
				counters[i] = src.counters[i].newInstance();
				counters[i].update(src.counters[i].getState());
			}
		}

		protected void update(Counter[] counters)
		{
			for (int i=0; i<counters.length; i++)
			{
				this.counters[i].update(counters[i].getState());
			}
		}

		protected void reset(long timestamp)
		{
			this.timestamp = timestamp;

			for (int i=0; i<counters.length; i++)
			{
				counters[i].reset();
			}
		}
	}
	
	protected Counter[] counters;

	protected Interval[] intervals;
	protected int head;
	protected int tail;

	protected long intervalDuration;

	public History(Counter[] counters, long intervalDuration, int numberOfIntervals, long timestamp)
	{
		if (numberOfIntervals < 1) 
		{
			throw new IllegalArgumentException("invalid number of intervals");
		}		

		this.counters = counters;
		this.intervalDuration = intervalDuration;
		createIntervalQueue(numberOfIntervals, counters, timestamp);
	}

	public int getNumberOfIntervals()
	{
		return this.intervals.length;
	}

	public long getIntervalDuration()
	{
		return this.intervalDuration;
	}

	public Interval update(long timestamp, boolean returnInterval) {
		// The queue moves first, so the state added next lands in the interval that covers
		// timestamp. Any returned copy is taken before its slot can be reset.
		Interval previousInterval = adjustQueue(timestamp, returnInterval);
		intervals[head].update(this.counters);
		return previousInterval;
	}

	public Interval getCurrentInterval() {
		return new Interval(intervals[head]);
	}

	public List<Interval> getIntervals() {
		ArrayList<Interval> list = new ArrayList<Interval>(intervals.length);
		// Walks from tail to head, wrapping at the array end, so the list runs oldest first and
		// always holds at least the head.
		int pos = tail;
		do 
		{
			list.add(new Interval(intervals[pos]));
			if (pos == head)
				break;
			if (++pos == intervals.length)
			{
				pos = 0;
			}
		}
		while (true);

		return list;
	}

	private void createIntervalQueue(int numberOfIntervals, Counter[] counters, long timestamp)
	{
		intervals = new Interval[numberOfIntervals];
		for (int i=0; i<numberOfIntervals; i++)
		{
			intervals[i] = new Interval(counters);
		}		
		tail = head = 0;

		intervals[head].timestamp = timestamp;
	}

	private Interval adjustQueue(long timestamp, boolean returnInterval) {
		Interval previousInterval = null;
		if ((timestamp - intervals[head].timestamp) >= this.intervalDuration) {
			// The new start is aligned to whole durations from the old one. Head at 1000, duration
			// 60000 and timestamp 185000 give n = 3 and a new start of 181000. Only one slot
			// advances however many durations passed, so skipped intervals leave no entry.
			long n = (timestamp - intervals[head].timestamp) / this.intervalDuration;
			timestamp = intervals[head].timestamp + (n * this.intervalDuration);			
			if (returnInterval) {
				previousInterval = new Interval(intervals[head]);
			}
			if (++head == intervals.length) {
				head = 0;
			}
			intervals[head].reset(timestamp);
			adjustTail();
		}
		return previousInterval;
	}

	private void adjustTail() {
		if (tail == head)
		{
			if (++tail == intervals.length) 
			{
				tail = 0;
			}
		}

		// Intervals that start before head minus length-1 durations are dropped. With 4 slots,
		// duration 60000 and head at 181000, the cutoff is 1000. The loop stops at head at the
		// latest.
		long timestamp = intervals[head].timestamp - ((intervals.length - 1) * this.intervalDuration);
		while (intervals[tail].timestamp < timestamp) 
		{
				if (++tail == intervals.length) 
				{
					tail = 0;
				}
			}
	}
	
}
