package com.norbevia.cm.cmqueues.model;

/**
 * One row of the queue status table: how many items of a queue are in one state.
 */
public class CMQueueStatusInfo {

	private String queueName;
	private String state;
	/**
	 * The count is kept as the text from the reply. Numeric ordering is left to the table sorter.
	 */
	private String count;

	public CMQueueStatusInfo(String queueName, String state, String count) {
		this.queueName = queueName;
		this.state = state;
		this.count = count;
	}

	public String getQueueName() {
		return queueName;
	}

	public String getState() {
		return state;
	}

	public String getCount() {
		return count;
	}
}
