/*
 * Flattens the request's parsed data into table rows: every statusInfo of every queue, queue by
 * queue in reply order, one row each.
 */
package com.norbevia.cm.cmqueues.ui;

import com.norbevia.cm.cmqueues.model.CMQueueStatus;
import com.norbevia.cm.cmqueues.model.CMQueueStatusInfo;
import com.norbevia.cm.cmqueues.request.QueueStatusRequest;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class StatusTableContentProvider implements IStructuredContentProvider {

	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
	}

	public void dispose() {
	}

	public Object[] getElements(Object inputElement) {
		return getTableRows(inputElement);
	}

	/**
	 * The list is rebuilt on each call, so refreshing the viewer after a new reply shows the new
	 * rows; an empty reply gives an empty table.
	 */
	private Object[] getTableRows(Object inputElement) {
		List<CMQueueStatusInfo> allRows = new ArrayList<CMQueueStatusInfo>();
		
		for (CMQueueStatus queueStatus : ((QueueStatusRequest)inputElement).getQueuesStatus()) {
			for (CMQueueStatusInfo statusInfo : queueStatus.getStatus()) {
				allRows.add(statusInfo);
			}
		}
		
		return allRows.toArray();
	}

}
