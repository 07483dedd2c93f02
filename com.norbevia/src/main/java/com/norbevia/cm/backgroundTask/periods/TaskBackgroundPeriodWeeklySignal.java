package com.norbevia.cm.backgroundTask.periods;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Future;

/**
 * Wraps a period signal so it fires once a week: each run fires the wrapped signal and then
 * reschedules itself seven days later.
 */
public class TaskBackgroundPeriodWeeklySignal implements IBackgroundTaskPeriodSignal, IBackgroundPeriodCancellableSignal {

	private Calendar nextExecutionCalendar;
	private IBackgroundTaskPeriodSignal taskBackgroundPeriodSignal;
	private IBackgroundPeriodTimer blackoutPeriodTimer;
	private Future<?> future;

	public TaskBackgroundPeriodWeeklySignal(IBackgroundPeriodTimer backgroundPeriodTimer, IBackgroundTaskPeriodSignal backgroundPeriodSignal, Date firstExecutionTime) {
		taskBackgroundPeriodSignal = backgroundPeriodSignal;
		blackoutPeriodTimer = backgroundPeriodTimer;
		
		nextExecutionCalendar = Calendar.getInstance();
		// The time is copied into a Calendar owned by this object so it can be advanced on each
		// run.
		nextExecutionCalendar.setTime(firstExecutionTime);
	}


	/**
	 * Run the task background period signal, then add a week to the current calendar to indicate
	 * the next time for the blackout period to run the task background period signal.
	 */
	@Override
	public void run() {
		// The wrapped signal runs before rescheduling, so an unchecked exception from it stops the
		// weekly chain.
		taskBackgroundPeriodSignal.run();

		final int WEEK_OF_YEAR = Calendar.WEEK_OF_YEAR;
		// Advances by calendar week, so the local wall-clock time stays the same even across
		// daylight-saving changes.
		nextExecutionCalendar.add(WEEK_OF_YEAR, 1);

		// Rescheduling hands a new Future back through setFuture, so cancel always acts on the
		// most recent scheduling.
		blackoutPeriodTimer.scheduleTaskBackgroundPeriodSignal(getTaskName(), this, nextExecutionCalendar.getTime());
	}

	/**
	 * Get the name of the scheduled task pertaining to the background period
	 * 
	 * @return the task name
	 */
	@Override
	public String getTaskName() {
		return taskBackgroundPeriodSignal.getTaskName();
	}
	
	/**
	 * Attempt to cancel this periods' scheduled Runnable.
	 * 
	 * @param mayInterruptIfRunning
	 * 
	 * @see Future#cancel(boolean)
	 */
	@Override
	public void cancel(boolean mayInterruptIfRunning) {
		// Throws NullPointerException if setFuture was never called.
		future.cancel(mayInterruptIfRunning);
	}
	
	/**
	 * Set the periods' pooled Future<?>
	 * 
	 * @param future
	 */
	@Override
	public void setFuture(Future<?> future) {
		this.future = future;
	}
}
