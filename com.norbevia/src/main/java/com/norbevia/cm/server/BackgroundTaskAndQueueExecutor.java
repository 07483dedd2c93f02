/*
 * Brings up the queue manager and then the background task manager. On stop, every task is halted
 * before the task manager itself stops, and the queue manager keeps running.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.backgroundTask.BackgroundTasksManager;
import com.norbevia.cm.backgroundTask.IBackgroundTasksManager;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueManager;
import com.norbevia.cm.queues.CMQueueManager;

public class BackgroundTaskAndQueueExecutor implements IBackgroundTaskAndQueueExecutor
{
	private IBackgroundTasksManager taskManager;
	private ICMQueueManager queueManager;

	public BackgroundTaskAndQueueExecutor()
	{
		this(BackgroundTasksManager.getManager(), CMQueueManager.getManager());
	}

	public BackgroundTaskAndQueueExecutor(IBackgroundTasksManager taskManager, ICMQueueManager queueManager)
	{
		this.taskManager = taskManager;
		this.queueManager = queueManager;
	}

	public void run(boolean startTasks) throws CMException
	{
		if (!queueManager.isStarted())
		{
			queueManager.start();
		}

		// If the task manager is already started, it only gets startAllTasks(false), and only when
		// startTasks is true. Otherwise start(startTasks) starts it and passes the flag on.
		if (taskManager.isStarted())
		{
			if (startTasks)
			{
				taskManager.startAllTasks(false);
			}
		}
		else
		{
			taskManager.start(startTasks);
		}
	}

	public void stop() throws CMException
	{
		taskManager.stopAllTasks();
		taskManager.stop();
	}
}
