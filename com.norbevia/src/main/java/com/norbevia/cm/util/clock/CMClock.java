package com.norbevia.cm.util.clock;

/**
 * The server's clock for durations, in nanosecond ticks.
 */
public class CMClock {
	private static final HighResClock clock = new NanoClock();

	private static final double NANOS_PER_MILLI = 1000000.0;

	private CMClock() {
	}

	/**
	 * Only the difference of two readings means anything; ticks are nanoseconds.
	 */
	public static long getTicks() {
		return clock.getTicks();
	}

	/**
	 * Example: 2,500,000 ticks give 2.5 milliseconds.
	 */
	public static double convertTicksToMillis(long ticks) {
		return ticks / NANOS_PER_MILLI;
	}
}
