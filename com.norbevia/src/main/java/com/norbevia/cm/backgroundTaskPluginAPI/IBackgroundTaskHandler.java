package com.norbevia.cm.backgroundTaskPluginAPI;

import org.dom4j.Element;

public interface IBackgroundTaskHandler
{

	/**
	 * IBackgroundTaskHandler instance lifecycle
	 * 
	 * instance creation by plug-in framework -> initialize -> zero to many
	 * execute with all failures getting reported by the passed in context ->
	 * getRunOptions.
	 * 
	 */
	void initialize(IBackgroundTaskExectutionContext context, Element runOptionsElement) throws Exception;

	/**
	 * The interrupt flag in the thread in an indication of a
	 * {@link}IBackgroundTaskWorker shutdown. Your implementation has to handle
	 * this interrupt flag in time.
	 * 
	 * @param context
	 *            - the context information associated with this worker
	 */
	void execute(IBackgroundTaskExectutionContext context) throws Exception;

	/**
	 * Capture changed run options from this handler.
	 */
	Element getRunOptions();

}
