/*
 * Queue plugin with a no-argument constructor that wraps a new CMInDBQueue.
 */
package com.norbevia.cm.queues;

public class DbQueue extends DeadlockProtectedQueue {

	public DbQueue() {
		super(new CMInDBQueue());
	}
}
