package com.norbevia.cm.backgroundTaskPluginAPI;

import java.util.List;

import org.dom4j.Element;

public interface IBackgroundTaskAction
{
	/**
	 * Initialize <code>IBackgroundTaskAction</code> instance
	 * 
	 * @param runOptionsElement
	 *            run options for this task. It is allowed to be null.
	 */
	void initialize(IBackgroundTaskExectutionContext context, Element runOptionsElement) throws Exception;

	/**
	 * Called before the execute overloads of this action.
	 */
	void setupExecute(IBackgroundTaskExectutionContext context) throws Exception;

	void execute(String taskName, IBackgroundTaskExectutionContext context, Object data) throws Exception;

	/**
	 * Batch form of execute; it takes a list of items where the other form takes a single data
	 * object.
	 */
	void execute(IBackgroundTaskExectutionContext context, List<?> listData) throws Exception;

	void tearDown();
}
