/*
 * Reads the task manager's XML configuration through the plugin loader and applies it in two
 * steps: blackout periods under blackoutPeriods are built and registered on the period timer as
 * applying to all tasks, and then an optional threadPoolSize is passed to the manager. Any failure
 * while reading the loaded document is rethrown as a configuration parsing exception that names
 * the resource.
 */
package com.norbevia.cm.backgroundTask;

import com.norbevia.cm.backgroundTask.periods.BackgroundPeriod;
import com.norbevia.cm.backgroundTask.periods.BackgroundPeriodsBuilder;
import com.norbevia.cm.backgroundTask.periods.IBackgroundPeriodTimer;
import com.norbevia.cm.backgroundTask.periods.IBackgroundPeriodsBuilder;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.IPluginLoader;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class BackgroundTasksManagerConfigurator
        implements IBackgroundTasksManagerConfigurator
{
    private IPluginLoader pluginLoader;
    private IBackgroundPeriodsBuilder blackoutPeriodsBuilder;

    public BackgroundTasksManagerConfigurator(IPluginLoader pluginLoader,
            IBackgroundPeriodsBuilder blackoutPeriodsBuilder)
    {
        this.pluginLoader = pluginLoader;
        this.blackoutPeriodsBuilder = blackoutPeriodsBuilder;
    }

    public BackgroundTasksManagerConfigurator(IPluginLoader pluginLoader)
    {
        // Uses a BackgroundPeriodsBuilder backed by the same plugin loader.
        this(pluginLoader, new BackgroundPeriodsBuilder(pluginLoader));
    }

    public void configure(IBackgroundPeriodTimer backgroundPeriodTimer, IBackgroundTasksManager manager)
            throws CMException
    {
        // Loaded outside the try block, so an exception from the loader itself propagates
        // unwrapped.
        Document tasksManagerConfigurationDocument = pluginLoader.getPluginConfigurationDocument(
                "/WEB-INF/cm/tasks/manager/tasksManager.xml");

        try
        {
            Element rootNode = tasksManagerConfigurationDocument.getRootElement();

            createBlackoutPeriods(backgroundPeriodTimer, rootNode, "/WEB-INF/cm/tasks/manager/tasksManager.xml");
            setThreadPoolSize(rootNode, manager);

        }
        catch (Throwable ex)
        {
            // Catching Throwable means that CMExceptions from the period builder or the pool size
            // check, and runtime errors such as NullPointerException, are all rethrown wrapped
            // with the resource name.
            throw pluginLoader.createConfigurationParsingException("/WEB-INF/cm/tasks/manager/tasksManager.xml", ex);
        }
    }

    private void createBlackoutPeriods(IBackgroundPeriodTimer backgroundPeriodTimer, Element rootNode,
            String managerConfigurationResourceName)
            throws CMException
    {
        // May be null when the element is absent; it is passed to the builder as-is.
        Element blackoutPeriodsElement = rootNode.element("blackoutPeriods");

        List<BackgroundPeriod> blackoutPeriods = blackoutPeriodsBuilder.buildBlackoutPeriods(blackoutPeriodsElement,
                managerConfigurationResourceName);

        backgroundPeriodTimer.addAllTasksBlackoutPeriods(blackoutPeriods);
    }

    private void setThreadPoolSize(Element rootNode, IBackgroundTasksManager manager)
            throws CMException
    {
        Element threadPoolSizeNode = rootNode.element("threadPoolSize");
        // A missing element leaves the manager's current pool size unchanged.
        if (threadPoolSizeNode == null)
        {
            return;
        }
        String aThreadPoolSize = threadPoolSizeNode.getTextTrim();
        int threadPoolSize;
        try
        {
            // The text is trimmed first, so " 12 " parses as 12; a non-number raises
            // cmErrorInvalidThreadPoolSize, which configure then wraps.
            threadPoolSize = Integer.parseInt(aThreadPoolSize);
        }
        catch (NumberFormatException ex)
        {
            throw new CMException(ex, "cmErrorInvalidThreadPoolSize");
        }
        // Zero or negative values parse here but are ignored by
        // BackgroundTasksManager.setCorePoolSize.
        manager.setCorePoolSize(threadPoolSize);
    }
}
