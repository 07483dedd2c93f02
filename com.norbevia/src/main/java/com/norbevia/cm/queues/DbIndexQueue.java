/*
 * Queue plugin with a no-argument constructor that wraps a new CMIndexQueue.
 */
package com.norbevia.cm.queues;

public class DbIndexQueue extends DeadlockProtectedQueue {

	public DbIndexQueue() {
		super(new CMIndexQueue());
	}
}
