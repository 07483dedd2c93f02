package com.norbevia.cm.backgroundTask.periods;

import java.util.Calendar;

/**
 * Background period that also carries how many worker threads the task gets while it is active.
 */
public class ExecutionPeriod extends BackgroundPeriod {

	private int numberOfWorkerThreads;
	
	/**
	 * Creates an Execution Period for a periods' Calendar start and stop time with the
	 * specified number of worker threads.
	 * 
	 * @param startCalendar
	 * @param stopCalendar
	 * @param numberOfWorkerThreads
	 */
	public ExecutionPeriod(Calendar startCalendar, Calendar stopCalendar, int numberOfWorkerThreads) {
		super(startCalendar, stopCalendar);
		this.numberOfWorkerThreads = numberOfWorkerThreads;
	}
	
	/**
	 * Gets the number of worker threads specified for this periods' Execution Period.
	 * 
	 * @return number of worker threads
	 */
	public int getNumberOfWorkerThreads() {
		return numberOfWorkerThreads;
	}
}
