/*
 * Runs CMThreadPool tasks and waits on latches for them, checking two worker rules: a task that
 * throws must not keep the next queued task from running, and shutdown must end a worker that sits
 * idle waiting for work. Task fills in the CMThreadPoolRunnable members that these tests don't
 * use.
 */
package com.norbevia.cm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CMThreadPoolTest {
	/**
	 * Each task is its own key, so no two tasks share one; stop does nothing and no exception is
	 * reported.
	 */
	private static abstract class Task implements CMThreadPoolRunnable {
		public Object getKey() {
			return this;
		}

		public void stop() {
		}

		public Exception getException() {
			return null;
		}
	}

	/**
	 * A task that throws runs once, and the worker goes on to the next task.
	 */
	@Test
	public void taskAfterAFailingTaskRuns() throws Exception {
		CMThreadPool pool = new CMThreadPool(1, 1);
		final AtomicInteger failingRuns = new AtomicInteger();
		final CountDownLatch secondRan = new CountDownLatch(1);
		pool.execute(new Task() {
			public void run() {
				failingRuns.incrementAndGet();
				throw new IllegalStateException("task failed");
			}
		}, "failing");
		pool.execute(new Task() {
			public void run() {
				secondRan.countDown();
			}
		}, "second");

		// If the failing task had ended its worker, secondRan would never count down and await
		// would return false after five seconds.
		assertTrue(secondRan.await(5, TimeUnit.SECONDS));
		// A count of exactly one shows the failing task was not run again.
		assertEquals(1, failingRuns.get());
		pool.shutdown();
	}

	/**
	 * Shutting the pool down ends a worker that is idle waiting for work.
	 */
	@Test
	public void shutdownEndsAnIdleWorker() throws Exception {
		CMThreadPool pool = new CMThreadPool(1, 1);
		// A one-element array lets the anonymous task hand its thread back to the test.
		final Thread[] worker = new Thread[1];
		final CountDownLatch ran = new CountDownLatch(1);
		pool.execute(new Task() {
			public void run() {
				worker[0] = Thread.currentThread();
				ran.countDown();
			}
		}, "idle");
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		// WAITING here means the worker finished the task and is parked for more work, which is
		// the idle state shutdown must end.
		while (worker[0].getState() != Thread.State.WAITING)
			Thread.sleep(10);

		pool.shutdown();

		// The timed join makes a worker that ignores shutdown fail the assertion instead of
		// hanging the test.
		worker[0].join(5000);
		assertFalse(worker[0].isAlive());
	}
}
