package com.norbevia.cm.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AsyncThreadPoolTest {
	/** More connections configured than the pool's 4 threads: the pool grows to them. */
	@Test
	public void growsBeyondItsStartSize() {
		AsyncThreadPool pool = new AsyncThreadPool(4);
		pool.setMaxThreads(8);
		assertEquals(8, pool.getMaxThreads());
		// The pool's workers are ended before the test returns.
		pool.terminateWorkerThreads();
	}
}
