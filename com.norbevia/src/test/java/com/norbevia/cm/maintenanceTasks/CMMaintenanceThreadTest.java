package com.norbevia.cm.maintenanceTasks;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CMMaintenanceThreadTest {
	/**
	 * The server stops the thread while its tasks may be running; it must end then, not after the
	 * next wait of an hour.
	 */
	@Test(timeout = 30000)
	public void terminateDuringTasksEndsTheThread() throws Exception {
		CMMaintenanceThread thread = new CMMaintenanceThread();
		thread.addTask("stop", new CMMaintenanceTask() {
			// The task never reports completion, so only terminate can end the thread.
			public boolean isCompleted() {
				return false;
			}

			public void run() {
				// terminate is called from inside a running task, the case the server hits when it
				// stops during tasks.
				thread.terminate();
			}
		});
		try {
			thread.start();
			thread.join(10000);
			assertFalse(thread.isAlive());
		} finally {
			// Interrupted in any case so a thread that missed the stop does not outlive the test
			// waiting its hour.
			thread.interrupt();
		}
	}
}
