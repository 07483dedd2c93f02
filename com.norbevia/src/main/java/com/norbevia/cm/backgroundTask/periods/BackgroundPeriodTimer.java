package com.norbevia.cm.backgroundTask.periods;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Handles scheduling signals for start and stop of background or blackout period.
 *
 */
public class BackgroundPeriodTimer implements IBackgroundPeriodTimer {
    protected ScheduledExecutorService timer;

    private AllTasksBlackoutPeriodStartSignal allTasksBlackoutPeriodStartSignal;
    private AllTasksBlackoutPeriodStopSignal allTasksBlackoutPeriodStopSignal;

    private Map<String, IBackgroundTaskPeriodSignal> taskExecutionPeriodStopSignals;

    private List<IBackgroundPeriodCancellableSignal> allTasksCancellableSignals;
    private Map<String, List<IBackgroundPeriodCancellableSignal> > tasksCancellableSignals;

    private static final int CORE_POOL_SIZE = 1;
    
    /**
     * Creates handler for scheduling signals for start and stop of background or blackout period
     */
    public BackgroundPeriodTimer() {
        // One worker thread, so signals run one at a time in schedule order and a slow signal
        // delays the next.
        timer = new ScheduledThreadPoolExecutor(CORE_POOL_SIZE);
        
        allTasksBlackoutPeriodStartSignal = new AllTasksBlackoutPeriodStartSignal();
        allTasksBlackoutPeriodStopSignal = new AllTasksBlackoutPeriodStopSignal();
        taskExecutionPeriodStopSignals = new HashMap<String, IBackgroundTaskPeriodSignal>();
        
        allTasksCancellableSignals = new LinkedList<IBackgroundPeriodCancellableSignal>();
        tasksCancellableSignals = new HashMap<String, List<IBackgroundPeriodCancellableSignal> >();
    }

    /**
     * Adds blackout periods for all tasks.
     * This methods adds list of blackout respectively start and stop signals.
     * Previously added periods and signals will be not affected.
     * @param blackoutPeriods list with user defined blackout periods.
     */
    public void addAllTasksBlackoutPeriods(List<BackgroundPeriod> blackoutPeriods) {
        // Sorts the caller's list in place by start time.
        Collections.sort(blackoutPeriods);
        for (BackgroundPeriod blackoutPeriod : blackoutPeriods) {
            addAllTasksBackgroundPeriod(blackoutPeriod.getStartCalendar(), blackoutPeriod.getStopCalendar());
        }
    }

    private void addAllTasksBackgroundPeriod(Calendar startBlackoutPeriodCalendar, Calendar stopBlackoutPeriodCalendar) {
        AllTasksBackgroundPeriodWeeklySignal allTasksBlackoutPeriodWeeklyStartSignal
                = new AllTasksBackgroundPeriodWeeklySignal(this, getAllTasksBlackoutPeriodStartSignal(), startBlackoutPeriodCalendar.getTime());
        AllTasksBackgroundPeriodWeeklySignal allTasksBlackoutPeriodWeeklyStopSignal
                = new AllTasksBackgroundPeriodWeeklySignal(this, getAllTasksBlackoutPeriodStopSignal(), stopBlackoutPeriodCalendar.getTime());
        // Passed the plain start signal so it can be run immediately when the current time already
        // lies inside the period.
        addBlackoutPeriod(getAllTasksBlackoutPeriodStartSignal(), allTasksBlackoutPeriodWeeklyStartSignal, allTasksBlackoutPeriodWeeklyStopSignal,
                startBlackoutPeriodCalendar, stopBlackoutPeriodCalendar);
    }

    // Handles the position of the current time relative to start and stop of the blackout period:
    // within the period, after the period, or before it.
    private void addBlackoutPeriod(Runnable blackoutPeriodStartSignal, AllTasksBackgroundPeriodWeeklySignal blackoutPeriodWeeklyStartSignal,
            AllTasksBackgroundPeriodWeeklySignal blackoutPeriodWeeklyStopSignal,
            Calendar startBlackoutPeriodCalendar, Calendar stopBlackoutPeriodCalendar) {

        // One snapshot of "now" is used both for the position checks and for computing delays, so
        // they agree.
        Calendar currentDateCalendar = getCalendar();
        if (inBackgroundPeriod(currentDateCalendar, startBlackoutPeriodCalendar, stopBlackoutPeriodCalendar)) {
            // start <= currentTime <= stop. Start signal is moved to next week and the blackout period starts now.
            addAWeek(startBlackoutPeriodCalendar);
            // Runs synchronously on the calling thread, before any signal is scheduled.
            blackoutPeriodStartSignal.run();
        } else if (backgroundPeriodPassed(currentDateCalendar, startBlackoutPeriodCalendar, stopBlackoutPeriodCalendar)) {
            // start <= stop <= currentTime. Both signals are moved to next week.
            addAWeek(startBlackoutPeriodCalendar);
            addAWeek(stopBlackoutPeriodCalendar);
        }

        // add start signal to marks start of blackout period and adds weekly signal to run each week with start of blackout period.
        scheduleBackgroundPeriodSignalForFirstTime(blackoutPeriodWeeklyStartSignal, startBlackoutPeriodCalendar.getTime(),
                currentDateCalendar.getTime(), allTasksCancellableSignals);
        // add stop signal to marks stop of blackout period and adds weekly signal to run each week to mark stop of blackout period.
        scheduleBackgroundPeriodSignalForFirstTime(blackoutPeriodWeeklyStopSignal, stopBlackoutPeriodCalendar.getTime(),
                currentDateCalendar.getTime(), allTasksCancellableSignals);
    }

    /**
     * Adds execution periods for specified task.
     * This methods adds list of execution signals to indicate start of new execution period.
     * Previously added periods and signals will be not affected.
     * @param taskName name of task.
     * @param executionPeriods list with user defined execution period.
     */
    public void addTaskExecutionPeriods(String taskName, List<ExecutionPeriod> executionPeriods) {
        // An empty list leaves any existing signal list for the task untouched.
        if (executionPeriods.size() <= 0) {
            return;
        }
        
        // Replaces the task's list without cancelling signals already in it; call
        // removeTaskBackgroundPeriods first to avoid orphaned signals.
        tasksCancellableSignals.put(taskName, new LinkedList<IBackgroundPeriodCancellableSignal>());
        
        Collections.sort(executionPeriods);

        Calendar currentCalendar = getCalendar();
        int i;
        // Stops one short of the end so each period can be compared with its successor; the last
        // period is handled after the loop.
        for (i = 0; i < executionPeriods.size() - 1; i++) {
            ExecutionPeriod period = executionPeriods.get(i);
            ExecutionPeriod nextPeriod = executionPeriods.get(i+1);

            Calendar periodStartCalendar = period.getStartCalendar();
            Calendar periodStopCalendar = period.getStopCalendar();
            if (inBackgroundPeriod(currentCalendar, periodStartCalendar, periodStopCalendar)) {
                addAWeek(periodStartCalendar);
                // Runs the start signal right away on the timer thread because the task is already
                // inside this period.
                timer.schedule(getTaskExecutionPeriodStartSignal(taskName, period), 0, TimeUnit.MILLISECONDS);
            } else if (backgroundPeriodPassed(currentCalendar, periodStartCalendar, periodStopCalendar)) {
                addAWeek(periodStartCalendar);
                addAWeek(periodStopCalendar);
            }

            // add signal to mark start of execution period for specified task and add weekly signal to mark start of execution period.
            scheduleStartExecutionPeriodSignal(taskName, period, periodStartCalendar, currentCalendar);

            // Cloned so advancing it here does not move the next period's own start, which its own
            // iteration adjusts.
            Calendar nextPeriodStartCalendar = (Calendar) nextPeriod.getStartCalendar().clone();
            if (currentCalendar.after(nextPeriodStartCalendar))
                addAWeek(nextPeriodStartCalendar);

            // if current stop execution period is not equal to the start of next one. Add stop signal to mark stop execution period.
            // otherwise the start signal of the next period follows directly and no stop signal is scheduled.
            if (!periodStopCalendar.equals(nextPeriodStartCalendar)) {
                // Adjacent periods share a boundary, e.g. 9:00-12:00 and 12:00-17:00 get no stop
                // at 12:00, since the next start signal changes the thread count directly.
                scheduleStopExecutionPeriodSignal(taskName, periodStopCalendar, currentCalendar);
            }
        }

        // After the loop i is size-1, the last period, which always gets a stop signal.
        ExecutionPeriod period = executionPeriods.get(i);
        Calendar periodStartCalendar = period.getStartCalendar();
        Calendar periodStopCalendar = period.getStopCalendar();
        if (inBackgroundPeriod(currentCalendar, periodStartCalendar, periodStopCalendar)) {
            addAWeek(periodStartCalendar);
            timer.schedule(getTaskExecutionPeriodStartSignal(taskName, period), 0, TimeUnit.MILLISECONDS);
        } else if (backgroundPeriodPassed(currentCalendar, periodStartCalendar, periodStopCalendar)) {
            addAWeek(periodStartCalendar);
            addAWeek(periodStopCalendar);
        }

        // add signal to mark start of execution period for specified task and add weekly signal to mark start of execution period.
        scheduleStartExecutionPeriodSignal(taskName, period, periodStartCalendar, currentCalendar);
        // add stop signal to marks stop of execution period and adds weekly signal to run each week to mark stop of execution period.
        scheduleStopExecutionPeriodSignal(taskName, periodStopCalendar, currentCalendar);
    }

    private void scheduleStartExecutionPeriodSignal(String taskName, ExecutionPeriod period,
            Calendar periodStartCalendar, Calendar currentCalendar) {
        // add signal to mark start of execution period for specified task and add weekly signal to mark start of execution period.
        TaskBackgroundPeriodWeeklySignal startSignal = getTaskWeeklySignal(getTaskExecutionPeriodStartSignal(taskName, period), periodStartCalendar.getTime());
        // Throws NullPointerException if no list exists for the task, which happens only when
        // called outside addTaskExecutionPeriods.
        scheduleBackgroundPeriodSignalForFirstTime(startSignal, periodStartCalendar.getTime(), currentCalendar.getTime(), tasksCancellableSignals.get(taskName));
    }

    private void scheduleStopExecutionPeriodSignal(String taskName, Calendar periodStopCalendar, Calendar currentCalendar) {
        // add signal to mark stop of execution period for specified task and
        // adds weekly signal to run each week to mark stop of execution period.
        TaskBackgroundPeriodWeeklySignal stopSignal = getTaskWeeklySignal(getTaskExsecutionPeriodStopSignal(taskName), periodStopCalendar.getTime());
        scheduleBackgroundPeriodSignalForFirstTime(stopSignal, periodStopCalendar.getTime(), currentCalendar.getTime(), tasksCancellableSignals.get(taskName));
    }

    private void scheduleBackgroundPeriodSignalForFirstTime(IBackgroundPeriodCancellableSignal signal,
            Date executionDate, Date currentDate, List<IBackgroundPeriodCancellableSignal> signals) {
        scheduleBackgroundPeriodSignal(signal, executionDate, currentDate);
        // Added only after scheduling succeeds; a signal rejected for a past time is never tracked
        // for cancellation.
        signals.add(signal);
    }

    protected IBackgroundTaskPeriodSignal getTaskExecutionPeriodStartSignal(String taskName, ExecutionPeriod period) {
        // A fresh start signal is created per call, carrying the period's worker thread count.
        return new BackgroundTaskExecutionPeriodSignal(taskName, period.getNumberOfWorkerThreads());
    }

    protected IBackgroundTaskPeriodSignal getTaskExsecutionPeriodStopSignal(String taskName) {
        IBackgroundTaskPeriodSignal stopSignal = taskExecutionPeriodStopSignals.get(taskName);
        if (stopSignal == null) {
            // Zero worker threads marks the stop of an execution period.
            stopSignal = new BackgroundTaskExecutionPeriodSignal(taskName, 0);
            // one stop signal per task, shared by all its execution periods.
            taskExecutionPeriodStopSignals.put(taskName, stopSignal);
        }
        return stopSignal;
    }

    private TaskBackgroundPeriodWeeklySignal getTaskWeeklySignal(IBackgroundTaskPeriodSignal signal, Date firstExecutionTime) {
        return new TaskBackgroundPeriodWeeklySignal(this, signal, firstExecutionTime);
    }

    protected Calendar getCalendar() {
        // Protected so the current time can be overridden.
        return Calendar.getInstance();
    }

    private boolean inBackgroundPeriod(Calendar currentDateCalendar, Calendar startBackgroundPeriodCalendar, Calendar stopBackgroundPeriodCalendar) {
        // Both bounds are strict: being exactly at start or stop counts as neither inside nor
        // passed.
        if (currentDateCalendar.after(startBackgroundPeriodCalendar) && currentDateCalendar.before(stopBackgroundPeriodCalendar))
            return true;
        return false;
    }

    private boolean backgroundPeriodPassed(Calendar currentDateCalendar, Calendar startBackgroundPeriodCalendar, Calendar stopBackgroundPeriodCalendar) {
        // A time exactly equal to stop is not passed, so the stop still schedules with zero delay.
        return currentDateCalendar.after(startBackgroundPeriodCalendar) && currentDateCalendar.after(stopBackgroundPeriodCalendar);
    }

    /**
     * Schedules execution for task background period signal (blackout or exclusive execution period for all tasks).
     * @param allTasksBlackoutPeriodSignal signal to execute.
     * @param executionTime time when signal should be run.
     */
    public void scheduleAllTasksBackgroundPeriodSignal(IBackgroundPeriodCancellableSignal allTasksBlackoutPeriodSignal, Date executionTime) {
        scheduleBackgroundPeriodSignal(allTasksBlackoutPeriodSignal, executionTime, getCalendar().getTime());
    }

    /**
     * Schedules task background period signal (execution period).
     * @param taskName name of the task to handle signal for.
     * @param taskBackgroundPeriodSignal signal to execute.
     * @param executionTime time when signal should be run.
     */
    public void scheduleTaskBackgroundPeriodSignal(String taskName, IBackgroundPeriodCancellableSignal taskBackgroundPeriodSignal, Date executionTime) {
        scheduleBackgroundPeriodSignal(taskBackgroundPeriodSignal, executionTime, getCalendar().getTime());
    }

    private void scheduleBackgroundPeriodSignal(IBackgroundPeriodCancellableSignal cancellableSignal, Date executionDate, Date currentDate) {
        long delay = getDelay(executionDate.getTime(), currentDate.getTime());
        // A period lying more than one week in the past is advanced only once and still ends up in
        // the past, so it throws here.
        if (delay < 0)
            throw new IllegalStateException("Execution time is in past");
        // The returned future is stored on the signal so a later cancel reaches this particular
        // run.
        ScheduledFuture<?> scheduledFuture = timer.schedule(cancellableSignal, delay, TimeUnit.MILLISECONDS);

        cancellableSignal.setFuture(scheduledFuture);
    }

    private long getDelay(long firstExecutionTime, long currentTime) {
        // Example: execution at 10,000 ms and now at 7,500 ms gives a delay of 2,500 ms.
        return firstExecutionTime - currentTime;
    }

    /**
     * Cancels all tasks background periods.
     */
    public void removeAllTasksBackgroundPeriods() {
        removeBackgroundPeriods(allTasksCancellableSignals, getAllTasksBlackoutPeriodStopSignal());        
    }

    /**
     * Cancels background periods for specified task.
     * @param taskName name of task to remove execution period for.
     */
    public void removeTaskBackgroundPeriods(String taskName) {
        // With no periods registered the stop signal still runs, and a shared stop signal is
        // created if absent.
        removeBackgroundPeriods(tasksCancellableSignals.get(taskName), getTaskExsecutionPeriodStopSignal(taskName));
        tasksCancellableSignals.remove(taskName);
    }

    private void removeBackgroundPeriods(List<IBackgroundPeriodCancellableSignal> cancellableSignals, Runnable stopBackgroundPeriodSignal) {
        if (cancellableSignals != null) {
            for (IBackgroundPeriodCancellableSignal cancellableBlackoutPeriod : cancellableSignals) {
                // Running signals are not interrupted; a signal finishing now may still reschedule
                // itself, and that new future is not in the list.
                cancellableBlackoutPeriod.cancel(false);
            }
            cancellableSignals.clear();
        }
        // execute stop signal to stop periods executed at the time.
        stopBackgroundPeriodSignal.run();
    }

    protected Runnable getAllTasksBlackoutPeriodStartSignal() {
        return allTasksBlackoutPeriodStartSignal;
    }

    protected Runnable getAllTasksBlackoutPeriodStopSignal() {
        return allTasksBlackoutPeriodStopSignal;
    }

    /**
     * Shutdowns executors and stops timer.
     */
    public void stopTimer() {
        // Interrupts running signals and discards pending ones; the executor cannot be reused
        // afterwards.
        timer.shutdownNow();
    }

    private void addAWeek(Calendar calendar) {
        // Moves the same wall-clock time seven days ahead.
        calendar.add(Calendar.WEEK_OF_YEAR, 1);
    }
}
