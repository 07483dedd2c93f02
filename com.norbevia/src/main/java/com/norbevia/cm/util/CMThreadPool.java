package com.norbevia.cm.util;

import java.util.LinkedList;

/**
 * A bounded pool. workerList_ keeps the live workers packed at indexes 0..workerThreadCount_-1,
 * and each worker's threadId_ is its slot index.
 */
public class CMThreadPool
{
	/**
	 * Constructor
	 *
	 * @param maxPoolSize Maximum number of threads in this thread pool.
	 * @param maxIdlePoolSize Maximum number of idle threads in this pool.
	 */
	public CMThreadPool(int maxPoolSize, int maxIdlePoolSize)
	{
		// Both limits are at least 1, so the array and the idle cap are never zero-sized.
		maxPoolSize_ = Math.max(1, maxPoolSize);
		maxIdlePoolSize_ = Math.max(1, maxIdlePoolSize);
		workerList_ = new ThreadPoolWorker[maxPoolSize_];
	}

	/**
	 * This method is called by the main thread.
	 * Caller will block until a thread from the pool has received it's request.
	 *
	 * @param  target to process
	 * @param  threadName name given to the worker thread
	 * @throws InterruptedException happens when paused thread is interrupted
	 */
	public void execute(CMThreadPoolRunnable target,
		String threadName) throws InterruptedException
	{
	    ThreadPoolWorker worker = null;

	    //sync on idleWorkers_ to protect workerThreadCount_ and workerList_
	    //get a worker from the list or create a new one if needed.

	    synchronized(idleWorkers_)
	    {
	        synchronized(workerList_)
	        {
	            // A new thread is made only when no worker is idle and the pool is below its
	            // maximum; otherwise the caller waits for an idle one.
	            if (!(idleWorkers_.size()==0 && workerThreadCount_< maxPoolSize_))
	            {
	                //do nothing
	            }
	            else
	            {
	                // The new worker gets the next free slot, so threadId_ equals its index in
	                // workerList_.
	                worker = new ThreadPoolWorker(workerThreadCount_,
	                                             new ThreadPoolInternalRunnable(),
	                                             this);
	                workerList_[workerThreadCount_] = worker;
	                workerThreadCount_++;
	                worker.setName(threadName);
	                worker.start();
	                worker.process(target);
	                return;
	            }
	        }

	    }

        // The idle list is checked again after every wake-up, because notifyAll wakes all waiters
        // and another caller may take the worker first.
        while (worker == null)
        {
            synchronized(idleWorkers_)
            {
                if (idleWorkers_.size()>0)
                {
                    worker = idleWorkers_.remove(0);
                }
                //wait for worker to be placed in idleWorkers_
                //by a call to release()
                else
                {
                    // The check and the wait happen under the same lock, so a release() cannot
                    // slip in between them.
                    idleWorkers_.wait();
                }
            }
        }
        worker.setName(threadName);
        worker.process(target);
	}

	/**
	 * This method is called by the main thread.
	* Study existing requests to see if this on is being handled.
	* If so, issue a stop request.
	 *
	 * @param  target to stop
	 */
	public void stop(CMThreadPoolRunnable target)
	{
		//make sure no threads are being added or idled while stopping

		synchronized(workerList_)
		{
			for(int j=0; j < maxPoolSize_; j++)
			{
				ThreadPoolWorker worker = workerList_[j];
				if (worker != null)
				{
					Object workerKey = null;
					Object targetKey = target.getKey();
					CMThreadPoolRunnable r = null;
					// Only the first pending runnable in the handoff box is checked against the
					// target.
					synchronized(worker.handoffBox_)
					{
						if (worker.handoffBox_.size() > 0)
						{
							r = worker.handoffBox_.get(0);
						}
					}
					if (r != null)
					{
						workerKey = r.getKey();
					}
					// The keys are compared by reference, not with equals().
					if (workerKey == null || workerKey != targetKey)
					{
						continue;
					}

					worker.stopRequest();
				}
			}
		}
	}

	/**
	 * Idle this thread by calling from worker thread
	 *
	 * @param  worker the worker to idle or delete
	 */
	public void release(ThreadPoolWorker worker)
	{
            boolean bDeleteThread = false;

                //Does the pool have an equal or higher amount of idle threads?
                synchronized(idleWorkers_)
                {
                    // Once maxIdlePoolSize_ workers are idle, the released worker is dropped from
                    // the pool and not kept.
                    if (idleWorkers_.size() >= maxIdlePoolSize_)
                        bDeleteThread = true;
                    else
                    {
                        //There is room in this pool. Idle it for recycling
                        idleWorkers_.add(worker);
                        idleWorkers_.notifyAll();
                    }
                }

                if (bDeleteThread)
                {
                    //delete the thread.

                    //get a lock on the worker list so a new request
                    //cannot reference. Also, caller to execute() will
                    //not add threads to this list 

                    synchronized(workerList_)
                    {
                        int threadId = worker.threadId_;

                        //its not in the list
                        if (threadId >= maxPoolSize_)
                        {
                            //Do nothing
                        }
                        else
                        {
                            //fill the hole in our list of worker threads
                            if (threadId < (workerThreadCount_ - 1))
                            {
                                ThreadPoolWorker workerFromList =
                                              workerList_[workerThreadCount_ - 1];
                                if (workerFromList != null )
                                {
                                    workerFromList.threadId_ = threadId;
                                    workerList_[threadId] = workerFromList;
                                }
                            }
                            workerList_[workerThreadCount_ - 1] = null;
                            workerThreadCount_--;
                        }
                        worker = null;
                    }
		}
	}

	public void shutdown()
	{
		reset();
	}

	/**
	 * Idle workers are stopped first, then every slot. The finally block nulls workerList_ and
	 * sets maxPoolSize_ to 0, so the pool can't be used after shutdown.
	 */
	private void reset()
	{
		try
		{
			//this sync would prevent execute() from returning
			synchronized(idleWorkers_)
			{
				for(int i=0; i < idleWorkers_.size(); i++)
				{
					try
					{
						ThreadPoolWorker worker = idleWorkers_.get(i);
						worker.stopRequest();
					}
					catch(Exception e)
					{
						//Do nothing
					}

				}
			}

			for (int j =0; j<maxPoolSize_; j++ )
			{
				workerThreadCount_--;
				//The thread might be in the process of dieing,
				//so volidate against nulls and guarantee not to
				//blow up the shutdown process
				try
				{
					ThreadPoolWorker worker = workerList_[j];
					if (worker != null)
						worker.stopRequest();
				}
				catch(Exception e)
				{
					//Do nothing
				}
			}
		}
		finally
		{
			idleWorkers_.clear();
			workerList_ = null;
			maxPoolSize_ = 0;
			workerThreadCount_ = 0;
		}
	}

	/**
	 * List of threads being unused
	 */
	private LinkedList<ThreadPoolWorker> idleWorkers_ = new LinkedList<ThreadPoolWorker>();

	/**
	 * List of all threads in the thread pool
	 */
	private ThreadPoolWorker[] workerList_;

	private int maxPoolSize_;

	private int maxIdlePoolSize_;

	private int workerThreadCount_ = 0;
}
