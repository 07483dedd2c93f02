/*
 * Declares one setup step that receives both the period timer and the tasks manager, so both are
 * configured in one call; it may fail with CMException.
 */
package com.norbevia.cm.backgroundTask;

import com.norbevia.cm.backgroundTask.periods.IBackgroundPeriodTimer;
import com.norbevia.cm.server.CMException;

public interface IBackgroundTasksManagerConfigurator
{
	void configure( IBackgroundPeriodTimer backgroundPeriodTimer, IBackgroundTasksManager backgroundTasksManager ) throws CMException;
}
