package com.norbevia.cm.backgroundTask;

import java.util.List;

import org.dom4j.Element;

public interface IBackgroundTask {

    /**
     * Get the task name.
     * 
     * @return Task name
     */
    public String getName();

    /**
     * If background task is configured as nTime
     * or entry TimeStamp
     * 
     * @return 0 if setup as nhours, 
     *         absolute time if setup as Entry time stamp
     */
    public long getRestartInMillis();

    /**
     * @return true if the task is only run when explicitly started
     */
    public boolean explicitStartOnly();
    
    
    /**
     * @return the status of this task
     */
    public String getStatus();
    
    /**
     * @return an element containing options for this task.
     */
    public Element getRunOptions();
    
    /**
     * @return true if the task has a non-empty execution period column
     */
    public boolean hasExecutionPeriods();

    /**
     * @return the run type of the task
     */
    public BackgroundTaskRunType getRunType();
    
    /**
     * @return the list of workers of this task, or null if this task does not create any workers
     */
    public List<IBackgroundTaskWorker> getWorkers();
    
    /**
     * @return the default number of task workers to execute the task action 
     */
    public int getDefaultNumberofWorkers();
}
