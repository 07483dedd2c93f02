package com.norbevia.cm.util.clock;

/**
 * A clock for measuring elapsed time; only differences between two readings mean anything.
 */
public interface HighResClock {
	/**
	 * The unit is left to the implementation. CMClock converts as if it were nanoseconds.
	 */
	long getTicks();
}
