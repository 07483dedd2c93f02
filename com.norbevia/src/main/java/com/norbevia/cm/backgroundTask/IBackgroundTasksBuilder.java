package com.norbevia.cm.backgroundTask;

import com.norbevia.cm.backgroundTask.periods.IBackgroundPeriodTimer;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.resource.CMResourceLoader;

import java.util.Map;

/**
 * The Background Task builder is responsible for reading the tasks from the resource file,
 * creating the tasks and adding them to the background task engine.
 */
public abstract interface IBackgroundTasksBuilder {

    /**
     * This method is responsible for parsing all tasks endpoints out of the xml read from the
     * resource file loader.
     * 
     * @param resourceLoader is the logic used for loading the resource file
     * @param timer timer provide information to daylight savings time
     */
    public abstract Map<String, IBackgroundTask> buildTasks(CMResourceLoader resourceLoader,
            IBackgroundPeriodTimer timer) throws CMException;

    /**
     * Create a background task by the given task name.
     * 
     * @param taskName the background task name
     * @param resourceLoader is the logic used for loading the resource file
     * @param timer timer provides information to daylight savings time
     * @return an instance of the background task
     * @throws CMException configuration exception
     */
    public abstract IBackgroundTask buildTask(String taskName, CMResourceLoader resourceLoader,
            IBackgroundPeriodTimer timer) throws CMException;

}
