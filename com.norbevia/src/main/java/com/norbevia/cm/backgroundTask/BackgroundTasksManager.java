/*
 * Runs configured background tasks on one shared scheduled thread pool, and keeps a map from each
 * worker id to its ScheduledFuture so that workers can be started, counted, stopped and
 * rescheduled. start builds the tasks and applies the manager configuration before it creates the
 * pool; stop shuts the pool down and clears all state. Most public task operations first require
 * the manager to be started. When a blackout begins, scheduled or running tasks are cancelled and
 * a snapshot of each one's remaining delay and worker count is kept. stopBlackoutPeriod then
 * reschedules each task with that delay minus the time that has passed.
 */
package com.norbevia.cm.backgroundTask;

import com.norbevia.cm.backgroundTask.periods.BackgroundPeriodTimer;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMResourceUtils;
import com.norbevia.cm.util.PluginLoader;
import com.norbevia.cm.util.resource.CMResourceLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.dom4j.Element;

public class BackgroundTasksManager
        implements IBackgroundTasksManager
{
    private static final long ZERO_DELAY = 0;
    /**
     * Shared instance returned by getManager.
     */
    private static IBackgroundTasksManager manager = new BackgroundTasksManager();
    /**
     * Static, so one started flag is shared by every instance of this class and its subclasses
     * rather than held per manager.
     */
    private static boolean isStarted = false;
    /**
     * Pool size used the next time the executor is created; setCorePoolSize can change it, and the
     * value survives stop and reload because reset does not touch it.
     */
    int corePoolSize = 7;

    private ScheduledExecutorService tasksExecutor;
    private Map<String, IBackgroundTask> tasks;
    /**
     * Keyed by worker id, not task name; an entry stays until the worker is stopped or
     * isTaskWorkerScheduled prunes it as finished.
     */
    private Map<String, ScheduledFuture<?>> taskWorkerScheduledFutures;
    private IBackgroundTasksBuilder tasksBuilder;
    private IBackgroundTasksManagerConfigurator configurator;
    private BackgroundPeriodTimer backgroundPeriodTimer;
    /**
     * Keyed by task name; holds what to restore for each task when the blackout ends.
     */
    private Map<String, BlackedOutTaskInformation> blackedOutTasksInformation;
    private boolean inBlackoutPeriod;



    protected BackgroundTasksManager()
    {
    }

    public static IBackgroundTasksManager getManager()
    {
        return manager;
    }

    public synchronized void start(boolean startTasks)
            throws CMException
    {
        ensureManagerNotStarted();

        // Set before initialize and cleared again if it fails, so a failed start can be retried
        // without the already-started error.
        isStarted = true;

        try
        {
            initialize(CMResourceUtils.getResourceLoader());
        }
        catch (CMException e)
        {
            isStarted = false;

            throw e;
        }

        if (startTasks)
        {
            // Passing false means that if a blackout is in effect at startup, each task that would
            // be started is recorded as blacked out with zero delay instead. It then starts
            // when the blackout ends.
            innerStartAllTasks(false);
        }
    }

    public synchronized void stop()
            throws CMException
    {
        ensureManagerStarted();

        isStarted = false;

        reset();
    }

    private void initialize(CMResourceLoader resourceLoader)
            throws CMException
    {
        taskWorkerScheduledFutures = new HashMap<>();
        backgroundPeriodTimer = new BackgroundPeriodTimer();
        blackedOutTasksInformation = new HashMap<>();

        inBlackoutPeriod = false;

        // A builder injected through setTasksBuilder is used here, but reset nulls it, so every
        // initialize after a stop or reload creates a fresh plugin-based builder.
        if (tasksBuilder == null)
        {
            tasksBuilder = new BackgroundTasksBuilder(PluginLoader.get());
        }

        tasks = tasksBuilder.buildTasks(resourceLoader, backgroundPeriodTimer);

        // Runs before createThreadPoolExecutor so that a threadPoolSize read from the
        // configuration is already in corePoolSize when the pool is built.
        initializeManagerConfiguration();

        createThreadPoolExecutor();
    }

    private void createThreadPoolExecutor()
    {
        // ScheduledThreadPoolExecutor keeps a fixed pool of corePoolSize threads, so at most that
        // many workers execute at the same moment.
        tasksExecutor = new ScheduledThreadPoolExecutor(corePoolSize);
    }

    private void reset()
    {
        // shutdownNow interrupts executing workers and drops queued schedules before the period
        // timer and maps are cleared.
        tasksExecutor.shutdownNow();

        backgroundPeriodTimer.removeAllTasksBackgroundPeriods();

        for (String taskName : tasks.keySet())
        {
            backgroundPeriodTimer.removeTaskBackgroundPeriods(taskName);
        }

        backgroundPeriodTimer.stopTimer();

        clearVariables();
    }

    private void clearVariables()
    {
        tasks.clear();
        taskWorkerScheduledFutures.clear();
        blackedOutTasksInformation.clear();

        // Nulling these makes the next initialize create new ones, so a builder or configurator
        // injected through the setters lasts only until the next reset.
        tasksBuilder = null;
        backgroundPeriodTimer = null;
        configurator = null;
    }

    private void initializeManagerConfiguration()
            throws CMException
    {
        if (configurator == null)
        {
            configurator = new BackgroundTasksManagerConfigurator(PluginLoader.get());
        }

        configurator.configure(backgroundPeriodTimer, this);
    }

    private void reload()
            throws CMException
    {
        // Cancels every scheduled worker and shuts the executor down; initialize then creates a
        // new executor and also clears the blackout flag and records, so a reload during a
        // blackout ends it for this manager.
        reset();
        initialize(CMResourceUtils.getResourceLoader());
    }

    public synchronized void startAllTasks(boolean reloadConfiguration)
            throws CMException
    {
        ensureManagerStarted();

        if (reloadConfiguration)
        {
            reload();
        }

        // true starts tasks without execution periods even while a blackout is in effect.
        innerStartAllTasks(true);
    }

    private void innerStartAllTasks(boolean startTaskIfInBlackoutPeriod)
    {
        Iterator<IBackgroundTask> tasksIterator = tasks.values().iterator();
        IBackgroundTask task;
        Date currentDate = new Date();

        while (tasksIterator.hasNext())
        {
            task = tasksIterator.next();

            // Tasks that have execution periods or are explicit-start-only fall through both
            // branches and are neither started nor recorded.
            if (!startTaskIfInBlackoutPeriod && isInBlackoutPeriod() && !task.hasExecutionPeriods()
                    && !task.explicitStartOnly())
            {
                // With zero delay, the time that passes before the blackout ends makes the
                // computed remaining delay negative, so the task runs as soon as it is
                // rescheduled.
                blackedOutTasksInformation.put(task.getName(),
                        new BlackedOutTaskInformation(currentDate, ZERO_DELAY, task.getDefaultNumberofWorkers()));
            }
            else if (!task.hasExecutionPeriods() && !task.explicitStartOnly())
            {
                startTask(task, ZERO_DELAY);
            }
        }
    }

    private void startTask(IBackgroundTask task, long initialDelay)
    {
        for (IBackgroundTaskWorker worker : task.getWorkers())
        {
            startTaskWorker(worker, task, initialDelay);
        }
    }

    private void startTaskWorker(IBackgroundTaskWorker worker, IBackgroundTask task, long initialDelay)
    {
        // Without this check, a second schedule for the same worker id would overwrite the map
        // entry and lose the handle on the first future.
        if (isTaskWorkerScheduled(worker) || isTaskWorkerRunning(worker))
        {
            return;
        }

        // For FIXED_RATE the restart interval is measured between the starts of runs; for
        // FIXED_DELAY it is the gap after each run ends; RUN_ONCE ignores it. Any other run type
        // schedules nothing and records no future.
        switch (task.getRunType())
        {
            case FIXED_RATE:
                taskWorkerScheduledFutures.put(worker.getId(),
                        tasksExecutor.scheduleAtFixedRate(worker, initialDelay, task.getRestartInMillis(),
                                TimeUnit.MILLISECONDS));

                break;

            case FIXED_DELAY:
                taskWorkerScheduledFutures.put(worker.getId(),
                        tasksExecutor.scheduleWithFixedDelay(worker, initialDelay, task.getRestartInMillis(),
                                TimeUnit.MILLISECONDS));

                break;

            case RUN_ONCE:
                taskWorkerScheduledFutures.put(worker.getId(),
                        tasksExecutor.schedule(worker, initialDelay, TimeUnit.MILLISECONDS));

                break;

            default:
                break;
        }
    }

    public synchronized void startTask(String taskName, boolean reloadTaskConfiguration)
            throws CMException
    {
        ensureManagerStarted();

        if (reloadTaskConfiguration)
        {
            // The old workers are cancelled before the definition is replaced, because after
            // reloadTask the manager no longer holds the old worker objects it would need to stop
            // them.
            if (isTaskPresent(taskName))
            {
                stopTask(taskName);
            }

            // Runs even when the name is not yet present, so a task newly added to the
            // configuration can be built and then started.
            reloadTask(taskName);
        }

        ensureTaskExists(taskName);

        startTask(tasks.get(taskName), ZERO_DELAY);
    }

    public synchronized void stopAllTasks()
            throws CMException
    {
        ensureManagerStarted();

        // Keys are worker ids; removing through the iterator is what allows entries to be dropped
        // while looping over the key set. Blackout records are left in place.
        Iterator<String> scheduledTaskNamesIterator = taskWorkerScheduledFutures.keySet().iterator();

        while (scheduledTaskNamesIterator.hasNext())
        {
            taskWorkerScheduledFutures.get(scheduledTaskNamesIterator.next()).cancel(true);
            scheduledTaskNamesIterator.remove();
        }
    }

    public synchronized void stopTask(String taskName)
            throws CMException
    {
        ensureManagerStarted();
        ensureTaskExists(taskName);

        for (IBackgroundTaskWorker worker : tasks.get(taskName).getWorkers())
        {
            stopTaskWorker(worker);
        }
    }

    private void stopTaskWorker(IBackgroundTaskWorker worker)
    {
        if (!isTaskWorkerScheduled(worker))
        {
            return;
        }
        String taskWorkerId = worker.getId();

        // cancel(true) interrupts a worker that is mid-run; whether the worker actually stops
        // depends on how it handles the interrupt.
        taskWorkerScheduledFutures.get(taskWorkerId).cancel(true);
        taskWorkerScheduledFutures.remove(taskWorkerId);
    }

    private boolean isTaskPresent(String taskName)
    {
        return tasks.containsKey(taskName);
    }

    public synchronized boolean isTaskScheduled(String taskName)
            throws CMException
    {
        ensureManagerStarted();

        // Unknown task names return false instead of throwing.
        if (isTaskPresent(taskName))
        {
            for (IBackgroundTaskWorker worker : tasks.get(taskName).getWorkers())
            {
                if (isTaskWorkerScheduled(worker))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private int getNumberOfTaskWorkersScheduled(String taskName)
    {
        int count = 0;
        for (IBackgroundTaskWorker worker : tasks.get(taskName).getWorkers())
        {
            if (isTaskWorkerScheduled(worker))
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Has a side effect: it prunes finished entries from the futures map, so even read-style
     * callers such as isTaskScheduled change state. Every caller holds the manager's lock.
     */
    private boolean isTaskWorkerScheduled(IBackgroundTaskWorker taskWorker)
    {
        String taskWorkerId = taskWorker.getId();

        // Drop finished schedules so the worker can be scheduled again
        if (taskWorkerScheduledFutures.containsKey(taskWorkerId) && taskWorkerScheduledFutures.get(taskWorkerId).isDone()
                && !isTaskWorkerRunning(taskWorker))
        {
            taskWorkerScheduledFutures.remove(taskWorkerId);
        }

        return taskWorkerScheduledFutures.containsKey(taskWorkerId);
    }

    public void ensureTaskIsRunning(String taskName)
            throws CMException
    {
        // Running means a worker is executing right now, so a task that is only waiting out its
        // delay is started again; startTaskWorker skips workers that are already scheduled, so
        // only idle workers get new schedules.
        if (!isTaskRunning(taskName))
        {
            startTask(taskName, false);
        }
    }

    public synchronized boolean isTaskRunning(String taskName)
            throws CMException
    {
        ensureManagerStarted();

        // A worker that is scheduled but waiting for its next run does not count as running.
        if (isTaskPresent(taskName) && getRunningWorkersCount(tasks.get(taskName)) > 0)
        {
            return true;
        }

        return false;
    }

    private int getRunningWorkersCount(IBackgroundTask task)
    {
        int count = 0;
        for (IBackgroundTaskWorker worker : task.getWorkers())
        {
            if (isTaskWorkerRunning(worker))
            {
                count++;
            }
        }
        return count;
    }

    private boolean isTaskWorkerRunning(IBackgroundTaskWorker taskWorker)
    {
        return taskWorker.isRunning();
    }

    public void waitForTaskCompletion(String taskName)
            throws CMException
    {
        BackgroundTask task;

        // The lock covers only the lookup. The wait happens outside it, so other synchronized
        // calls such as stopTask are not blocked meanwhile. The cast requires a BackgroundTask and
        // throws ClassCastException otherwise.
        synchronized (this)
        {
            ensureManagerStarted();
            ensureTaskExists(taskName);

            task = (BackgroundTask) tasks.get(taskName);
        }

        task.waitForCompletion();
    }

    public synchronized Set<String> getConfiguredTaskNames()
            throws CMException
    {
        ensureManagerStarted();

        // A live key set view of the tasks map: it changes with later reloads and is emptied by
        // stop.
        return tasks.keySet();
    }

    private void reloadTask(String taskName)
            throws CMException
    {
        // The old task's periods and any blackout record are dropped first; the new task is built
        // against the same timer.
        backgroundPeriodTimer.removeTaskBackgroundPeriods(taskName);
        blackedOutTasksInformation.remove(taskName);

        tasks.put(
                taskName,
                tasksBuilder.buildTask(taskName, CMResourceUtils.getResourceLoader(), backgroundPeriodTimer));
    }

    public synchronized String getTaskStatus(String taskName)
            throws CMException
    {
        ensureManagerStarted();
        ensureTaskExists(taskName);

        return tasks.get(taskName).getStatus();
    }

    public synchronized Element getTaskRunOptions(String taskName)
            throws CMException
    {
        ensureManagerStarted();
        ensureTaskExists(taskName);

        return tasks.get(taskName).getRunOptions();
    }

    private void ensureTaskExists(String taskName)
            throws CMException
    {
        if (!isTaskPresent(taskName))
        {
            throw new CMException("cmErrorTaskDoesNotExist", new CMException.Parm("Name", taskName));
        }
    }

    private void ensureManagerStarted()
            throws CMException
    {
        if (!isStarted())
        {
            throwManagerNotStartedException();
        }
    }

    public boolean isStarted()
    {
        return isStarted;
    }

    private void ensureManagerNotStarted()
            throws CMException
    {
        if (isStarted())
        {
            throwManagerAlreadyStartedException();
        }
    }

    private void throwManagerNotStartedException()
            throws CMException
    {
        throw new CMException("cmErrorTasksManagerNotStarted");
    }

    private void throwManagerAlreadyStartedException()
            throws CMException
    {
        throw new CMException("cmErrorTasksManagerAlreadyStarted");
    }

    /**
     * Clock for blackout start and end; a subclass that overrides it controls the elapsed time
     * computed in stopBlackoutPeriodForTask.
     */
    protected Date getDate()
    {
        return new Date();
    }

    public synchronized void startBlackoutPeriod()
            throws CMException
    {
        ensureManagerStarted();

        inBlackoutPeriod = true;
        // One timestamp for all tasks, so every blackout record starts at the same instant.
        Date date = getDate();

        for (String taskName : tasks.keySet())
        {
            startBlackoutPeriodForTask(taskName, date);
        }
    }

    public synchronized void stopBlackoutPeriod()
            throws CMException
    {
        ensureManagerStarted();

        // Must be cleared before tasks are restarted, because ensureWorkersRunning checks it and
        // would otherwise just record each task as blacked out again.
        inBlackoutPeriod = false;
        Date date = getDate();

        for (String taskName : tasks.keySet())
        {
            stopBlackoutPeriodForTask(taskName, date);
        }
    }

    public synchronized void startExecutionPeriodForTask(String taskName, int numberOfWorkers)
            throws CMException
    {
        ensureManagerStarted();
        ensureTaskExists(taskName);
        // Zero delay starts the needed workers at once; during a blackout the request is recorded
        // instead and applied when the blackout ends.
        ensureWorkersRunning(taskName, numberOfWorkers, ZERO_DELAY);
    }

    private void ensureWorkersRunning(String taskName, int numberOfWorkers, long delay)
    {
        if (isInBlackoutPeriod())
        {
            // Replaces any earlier record for this task, so the latest request made during a
            // blackout is the one applied; the time here comes from Calendar, not getDate.
            blackedOutTasksInformation.put(taskName,
                    new BlackedOutTaskInformation(Calendar.getInstance().getTime(), delay, numberOfWorkers));

            return;
        }

        List<IBackgroundTaskWorker> runningWorkers = new ArrayList<>();
        List<IBackgroundTaskWorker> stoppedWorkers = new ArrayList<>();

        for (IBackgroundTaskWorker worker : tasks.get(taskName).getWorkers())
        {
            if (isTaskWorkerRunning(worker))
            {
                runningWorkers.add(worker);
            }
            else
            {
                // A worker that is scheduled but not executing is cancelled and counted as
                // stopped, so it can be rescheduled below with the new delay.
                if (isTaskWorkerScheduled(worker))
                {
                    stopTaskWorker(worker);
                }

                stoppedWorkers.add(worker);
            }
        }

        // Example: 5 workers with 2 running and numberOfWorkers 4 starts the first 2 of the 3
        // stopped workers; numberOfWorkers 1 cancels the first running worker. When the counts are
        // equal, nothing more happens and workers cancelled above stay cancelled. numberOfWorkers
        // must not exceed the task's worker count, or stoppedWorkers.get(i) reads past the end of
        // the list.
        if (runningWorkers.size() > numberOfWorkers)
        {
            for (int i = 0; i < (runningWorkers.size() - numberOfWorkers); i++)
            {
                stopTaskWorker(runningWorkers.get(i));
            }
        }
        else if (numberOfWorkers > runningWorkers.size())
        {
            for (int i = 0; i < (numberOfWorkers - runningWorkers.size()); i++)
            {
                startTaskWorker(stoppedWorkers.get(i), tasks.get(taskName), delay);
            }
        }
    }

    private void startBlackoutPeriodForTask(String taskName, Date currentDate)
            throws CMException
    {
        // Tasks that are neither running nor scheduled get no new record, so nothing restarts them
        // when the blackout ends; any record they already have is kept.
        if (isTaskRunning(taskName) || isTaskScheduled(taskName))
        {
            long delay;

            // A running task resumes immediately after the blackout. A task that is only scheduled
            // keeps the delay left on the future of its first scheduled worker.
            if (isTaskRunning(taskName))
            {
                delay = ZERO_DELAY;
            }
            else
            {
                delay = ZERO_DELAY;

                for (IBackgroundTaskWorker worker : tasks.get(taskName).getWorkers())
                {
                    if (isTaskWorkerScheduled(worker))
                    {
                        // getDelay gives the time left before the next run, which is zero or
                        // negative when the run is already due.
                        delay = taskWorkerScheduledFutures.get(worker.getId()).getDelay(TimeUnit.MILLISECONDS);
                        break;
                    }
                }
            }

            // The recorded count is of scheduled workers. stopTask must come after this snapshot
            // because it removes the futures that the delay and count are read from.
            blackedOutTasksInformation.put(taskName,
                    new BlackedOutTaskInformation(currentDate, delay, getNumberOfTaskWorkersScheduled(taskName)));

            stopTask(taskName);
        }
    }

    private void stopBlackoutPeriodForTask(String taskName, Date currentDate)
    {
        if (wasTaskBlackedOut(taskName))
        {
            // Example: a record taken at t = 0 with 30000 ms remaining and ended at t = 20000
            // gives remainingDelay 10000; ended at t = 60000 it gives -30000, which the executor
            // treats as no delay. Only the first run is delayed; later runs follow the task's
            // restart interval.
            long elapsedTime = currentDate.getTime()
                    - blackedOutTasksInformation.get(taskName).getBlackoutPeriodStartTime().getTime();

            long remainingDelay = blackedOutTasksInformation.get(taskName).getRemainingDelayAtStartTime() - elapsedTime;
            int numberOfWorkers = blackedOutTasksInformation.get(taskName).getNumberOfBlackedOutWorkers();

            // The blackout flag is already false at this point, so ensureWorkersRunning schedules
            // the workers instead of recording the task again.
            blackedOutTasksInformation.remove(taskName);

            ensureWorkersRunning(taskName, numberOfWorkers, remainingDelay);
        }
    }

    private boolean wasTaskBlackedOut(String taskName)
    {
        return blackedOutTasksInformation.containsKey(taskName);
    }

    /**
     * Snapshot of a task taken when the blackout starts: the time it was taken, how long the task
     * still had to wait for its next run, and how many workers to restore.
     */
    private class BlackedOutTaskInformation
    {
        private Date blackoutPeriodStartTime;
        private long remainingDelayAtStartTime;
        private int numberOfBlackedOutWorkers;

        public BlackedOutTaskInformation(Date blackoutPeriodStartTime, long remainingDelayAtStartTime,
                int numberOfBlackedOutWorkers)
        {
            this.blackoutPeriodStartTime = blackoutPeriodStartTime;
            this.remainingDelayAtStartTime = remainingDelayAtStartTime;
            this.numberOfBlackedOutWorkers = numberOfBlackedOutWorkers;
        }

        public Date getBlackoutPeriodStartTime()
        {
            return blackoutPeriodStartTime;
        }

        public long getRemainingDelayAtStartTime()
        {
            return remainingDelayAtStartTime;
        }

        public int getNumberOfBlackedOutWorkers()
        {
            return numberOfBlackedOutWorkers;
        }
    }

    protected void setThreadPoolExecutor(ScheduledExecutorService tasksExecutor)
    {
        // Overwritten by createThreadPoolExecutor on the next initialize.
        this.tasksExecutor = tasksExecutor;
    }

    protected Collection<ScheduledFuture<?>> getSchedules()
    {
        // Live view of the futures map values; entries disappear as workers are stopped or pruned.
        return taskWorkerScheduledFutures.values();
    }

    protected void setTasksBuilder(IBackgroundTasksBuilder tasksBuilder)
    {
        this.tasksBuilder = tasksBuilder;
    }

    protected void setTasks(Map<String, IBackgroundTask> tasks)
    {
        // Overwritten by the builder's result on the next initialize.
        this.tasks = tasks;
    }

    protected void setConfigurator(IBackgroundTasksManagerConfigurator tasksManagerConfigurator)
    {
        // Used by the next initialize in place of a newly created configurator, until reset clears
        // it.
        configurator = tasksManagerConfigurator;
    }

    public void setCorePoolSize(int aCorePoolSize)
    {
        // Values below 1 are ignored and the previous size is kept; a new size takes effect only
        // when the executor is next created.
        if (aCorePoolSize >= 1)
        {
            corePoolSize = aCorePoolSize;
        }
    }

    protected boolean isInBlackoutPeriod()
    {
        return inBlackoutPeriod;
    }

    public ExecutorService getExecutorService()
    {
        // Null before the first start, shut down after stop, and replaced by a new instance on
        // each reload.
        return tasksExecutor;
    }
}
