package com.norbevia.cm.cmtools.core.jobs;

/**
 * Listener interface for jobs
 * 
 * @param <T>
 *            Type of job the listener is listening for
 */
public interface JobFinishedListener<T extends AbstractCMToolsJob>
{
	/**
	 * Called when a job terminates successfully. This method might not be called on the same thread as the one it was
	 * registered!!!
	 * 
	 * @param job
	 *            job that has terminated
	 */
	public void jobCompletedSuccessfully(T job);

	/**
	 * Called when a job was cancelled. This method might not be called on the same thread as the one it was registered.
	 * 
	 * @param job
	 *            job that has been cancelled
	 */
	public void jobCancelled(T job);

	/**
	 * Called when a job failed. This method might not be called on the same thread as the one it was registered.
	 * 
	 * @param job
	 *            job that failed
	 */
	public void jobErrored(T job);
}
