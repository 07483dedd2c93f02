package com.norbevia.cm.backgroundTask.periods;

import java.util.concurrent.Future;

/**
 * A signal that can be cancelled once scheduled; setFuture must be called before cancel can work.
 */
public interface IBackgroundPeriodCancellableSignal extends Runnable {

	/**
	 * Attempt to cancel this periods' scheduled Runnable.
	 * 
	 * @param mayInterruptIfRunning
	 * 
	 * @see Future#cancel(boolean)
	 */
	public void cancel(boolean mayInterruptIfRunning);

	/**
	 * Set the periods' pooled Future<?>
	 * 
	 * @param future
	 */
	public void setFuture(Future<?> future);
}
