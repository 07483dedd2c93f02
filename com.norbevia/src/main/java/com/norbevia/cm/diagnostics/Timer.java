package com.norbevia.cm.diagnostics;

import com.norbevia.cm.util.clock.HighResClock;
import com.norbevia.cm.util.clock.NanoClock;

/**
 * Measures elapsed ticks per thread and adds them to the counter on stop.
 */
public class Timer {
	private static class State {
		long start;
		boolean started;
	}
	
	protected static HighResClock clock = new NanoClock();
	protected Counter counter;
	/**
	 * Each thread keeps its own start time, so one Timer can time overlapping calls on different
	 * threads.
	 */
	protected ThreadLocal<State> tls;
	public Timer(Counter counter) {
		this.counter = counter;
		this.tls = new ThreadLocal<State>() {
			@Override
			protected State initialValue() {
				return new State();
			}
		};
	}
	
	public void start()
	{
		State state = tls.get();
		state.started = true;
		// Ticks are read last so setting the flag is not counted in the elapsed time.
		state.start = clock.getTicks();
	}
	
	public void stop(Object data)
	{
		State state = tls.get();
		
		if(state.started) // stop may be called without the timer having been started
		{
			counter.increment(clock.getTicks() - state.start, data);
			// Cleared so a second stop without a new start adds nothing.
			state.started = false;
		}		
	}
	
	public void stop()
	{
		State state = tls.get();
		if (state.started) // stop may be called without the timer having been started
		{
			counter.increment(clock.getTicks() - state.start);
			state.started = false;
		}
	}
}
