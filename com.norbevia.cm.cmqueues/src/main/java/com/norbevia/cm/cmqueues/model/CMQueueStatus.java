/*
 * Holds one queue's name together with the per-state entries parsed for it, kept in reply order
 * and handed out as the live list.
 */
package com.norbevia.cm.cmqueues.model;

import java.util.ArrayList;
import java.util.List;

public class CMQueueStatus {

	private String queueName;
	private List<CMQueueStatusInfo> status;
	
	public CMQueueStatus(String queueName) {
		this.queueName = queueName;
		this.status = new ArrayList<CMQueueStatusInfo>();
	}
	
	public void addStatusInfo(CMQueueStatusInfo statusInfo) {
		status.add(statusInfo);
	}

	public String getQueueName() {
		return queueName;
	}

	public List<CMQueueStatusInfo> getStatus() {
		return status;
	}
	
}
