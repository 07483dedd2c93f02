/*
 * Coordinates the workers of one task with a read-write lock: each running worker holds a read
 * lock between startExecution and finishExecution, and awaitCompletion waits for the write lock,
 * which is free only when no read lock is held. A worker that starts while none is running takes
 * the write lock and clears the reconciled flag, so reconcile calls the queue manager once per
 * run.
 */
package com.norbevia.cm.backgroundTask;

import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskWorkerReconcileSynchronizer;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueManager;
import com.norbevia.cm.queues.CMQueueManager;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 
 * A helper class for a BackgroundTask to help synchronize the execution of BackgroundTaskWorkers
 */
public class BackgroundTaskWorkerSynchronizer implements IBackgroundTaskWorkerExecutionSynchronizer, IBackgroundTaskWorkerReconcileSynchronizer{

	private ReentrantReadWriteLock lock; 
	private boolean reconciled;
	private String taskName;
	
	public BackgroundTaskWorkerSynchronizer(String taskName){
		this.taskName = taskName;
		this.lock = createReentrantReadWriteLock();
		reconciled = false;
	}
	
	protected ReentrantReadWriteLock createReentrantReadWriteLock(){
		return new ReentrantReadWriteLock();
	}
	
	@Override
	public void awaitCompletion() {
		lock.writeLock().lock();
		// Released immediately: the lock serves only as a barrier that is passed once every worker
		// has released its read lock.
		lock.writeLock().unlock();
	}

	@Override
	public void startExecution() {
        // tryLock succeeds only when no worker holds a read lock, which marks the start of a new
        // run.
        if (lock.writeLock().tryLock()) {
            // got the lock - new Execution starting
            newExecutionStarting();
            // The read lock is taken before the write lock is released, a downgrade, so
            // awaitCompletion cannot acquire the lock in between and return while this worker
            // runs.
            lock.readLock().lock();
            lock.writeLock().unlock();  // release the write lock
        } else {
            lock.readLock().lock();         // increment the shared read lock
        }
	}

	@Override
	public void finishExecution() {
		lock.readLock().unlock();
	}
	
	private void newExecutionStarting(){
		reconciled = false;
	}

	@Override
	public synchronized void reconcile() throws CMException {
		// Synchronized so that when several workers call this concurrently, only the first one per
		// run reconciles the queue for this task.
		if (!reconciled){
			getQueueManager().reconcileForConsumer(getStore(), taskName);
			reconciled = true;
		}
	}
	
	protected CMStore getStore() throws CMException{
		return CMExecutionContext.get().getStore();
	}
	
	protected ICMQueueManager getQueueManager(){
		return CMQueueManager.getManager();
	}
	
	protected boolean isReconciled(){
		return reconciled;
	}
	
	protected void setReconciled(boolean reconciled){
		this.reconciled = reconciled;
	}
}
