package com.norbevia.cm.backgroundTask;

import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskReporterHandler;

/**
 * Interface extending the IBackgroundTaskReporterHandler but various methods can be used 
 * internally within the task engine. 
 * 
 * In particular the task engine needs to know when a task can be said to be "running" or not under
 * various conditions and without knowledge of the reporter handler implementation.
 * 
 */
public interface IBackgroundTaskReporter extends IBackgroundTaskReporterHandler {
    
    /**
     * Provides the current state of the background task to which this reporter belongs.
     * 
     * @return current state of the task.
     */
    public String getTaskStatus();
}
