package com.norbevia.cm.backgroundTask.periods;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Future;

/**
 * Signal to mark black out or exclusive execution period for all tasks.
 *
 */
public class AllTasksBackgroundPeriodWeeklySignal implements IBackgroundPeriodCancellableSignal {
    private Runnable allTasksBackgroundPeriodSignal;
    private Calendar nextExecution;
    private Future<?> future;
    private IBackgroundPeriodTimer backgroundPeriodTimer;

    /**
     * Creates signal to mark blackout or exclusive execution period for all tasks.
     * @param backgroundPeriodTimer timer to schedule next weekly signal.
     * @param allTasksBlackoutPeriodSignal signal to execute.
     * @param firstExecutionTime time when signal should be run for the first time.
     */
    public AllTasksBackgroundPeriodWeeklySignal(IBackgroundPeriodTimer backgroundPeriodTimer,
            Runnable allTasksBlackoutPeriodSignal, Date firstExecutionTime) {
        allTasksBackgroundPeriodSignal = allTasksBlackoutPeriodSignal;
        this.backgroundPeriodTimer = backgroundPeriodTimer;
        this.nextExecution = Calendar.getInstance();
        this.nextExecution.setTime(firstExecutionTime);
    }

    /**
     * Executes signal and schedules new one next week.
     */
    public void run() {
        allTasksBackgroundPeriodSignal.run();

        // The same Calendar is advanced each run, so the schedule moves forward exactly one
        // calendar week from the first execution time, not from when the signal actually ran.
        nextExecution.add(Calendar.WEEK_OF_YEAR, 1);
        // Rescheduling happens after the wrapped signal returns; if that signal throws, no further
        // weekly run is scheduled.
        backgroundPeriodTimer.scheduleAllTasksBackgroundPeriodSignal(this, nextExecution.getTime());
    }

    /**
     * Cancels signal
     * @param mayInterruptIfRunning <tt>true</tt> if the thread executing this
     *        task should be interrupted; otherwise, in-progress tasks are allowed
     *        to complete
     */
    public void cancel(boolean mayInterruptIfRunning) {
        // Requires setFuture to have been called first, which the timer does each time it
        // schedules this signal.
        future.cancel(mayInterruptIfRunning);
    }

    /**
     * Sets future to allow cancel future of the execution.
     * @param future future to allow cancel.
     */
    public void setFuture(Future<?> future) {
        // Replaced on every weekly reschedule, so cancel always targets the most recent pending
        // run.
        this.future = future;
    }
}
