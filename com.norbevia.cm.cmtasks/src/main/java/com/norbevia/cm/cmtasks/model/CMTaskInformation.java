/*
 * Holds the name, queue name and running state of one task, set once in the constructor and only
 * read afterwards by the table's label provider, sorter and selection listener.
 */
package com.norbevia.cm.cmtasks.model;

/**
 * The model class representing the information relative to a CM Task.
 * 
 */
public class CMTaskInformation {

	private String taskName;
	private String queueName;
	private String runningState;

	public CMTaskInformation(String taskName, String queueName, String runningState) {
		this.taskName = taskName;
		this.queueName = queueName;
		this.runningState = runningState;
	}

	public String getTaskName() {
		return this.taskName;
	}

	public String getQueueName() {
		return this.queueName;
	}

	public String getRunningState() {
		return this.runningState;
	}

}
