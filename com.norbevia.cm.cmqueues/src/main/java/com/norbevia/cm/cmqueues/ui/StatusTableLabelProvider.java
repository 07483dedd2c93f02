/*
 * Turns each CMQueueStatusInfo row into cell text, using the panel's COL_ constants to pick the
 * queue name, state or count. Any other column index gives an empty string, and no cell has an
 * image.
 */
package com.norbevia.cm.cmqueues.ui;

import com.norbevia.cm.cmqueues.model.CMQueueStatusInfo;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class StatusTableLabelProvider extends LabelProvider implements ITableLabelProvider {

	public String getColumnText(Object element, int index) {
		CMQueueStatusInfo statusInfo = (CMQueueStatusInfo) element;
		switch (index) {
		case CMQueuesMainPanel.COL_QUEUE:
			return statusInfo.getQueueName();
		case CMQueuesMainPanel.COL_STATE:
			return statusInfo.getState();
		case CMQueuesMainPanel.COL_COUNT:
			return statusInfo.getCount();
		default:
			return "";
		}
	}

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}
}
