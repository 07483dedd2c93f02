package com.norbevia.cm.backgroundTask;

import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskHandler;

import org.dom4j.Element;

/**
 * A worker executes a background task step concurrently with other workers of the same background task
 * Each worker is an instance of Runnable for {@link Thread#Thread(java.lang.Runnable)}
 */
public abstract interface IBackgroundTaskWorker extends Runnable {

    /**
     * @return true if this worker is running
     */
    public abstract boolean isRunning();

    /**
     * @return the task ID of the worker
     */
    public abstract String getId();

    /**
     * Returns the handler this worker runs, as an IBackgroundTaskHandler.
     */
    public abstract IBackgroundTaskHandler getTaskHandler();

    /**
     * Initializes this worker and any handlers configured for it.
     * 
     * @param synchronizer
     * @param runOptionsElement
     * @throws Exception
     */
    abstract void initialize(BackgroundTaskWorkerSynchronizer synchronizer, Element runOptionsElement) throws Exception;

}
