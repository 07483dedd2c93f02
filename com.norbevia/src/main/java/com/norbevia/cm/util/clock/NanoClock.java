package com.norbevia.cm.util.clock;

/**
 * Ticks are nanoseconds from the JVM's monotonic timer.
 */
public class NanoClock implements HighResClock {
	@Override
	public long getTicks() {
		// nanoTime can be negative and can wrap, so readings are subtracted, never compared
		// directly.
		return System.nanoTime();
	}
}
