/*
 * Orders table rows by the chosen column: queue name and state compare as strings, and count
 * compares as a number. setColumn picks the column and tracks ascending or descending order
 * itself.
 */
package com.norbevia.cm.cmqueues.ui;

import com.norbevia.cm.cmqueues.model.CMQueueStatusInfo;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class StatusTableSorter extends ViewerSorter {

	private int sortedColumnIndex = 0;

	private static final int ASCENDING = 0;
	private static final int DESCENDING = 1;

	private int direction = ASCENDING;

	public void setColumn(int column) {
		if (column == sortedColumnIndex) {
			// Choosing the same column again flips the direction between 0 and 1. For example,
			// from the start state of column 0 ascending, a first click on the Queue header gives
			// descending.
			direction = 1 - direction;
		} else {
			sortedColumnIndex = column;
			direction = ASCENDING;
		}
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {

		CMQueueStatusInfo statusInfo1 = (CMQueueStatusInfo) e1;
		CMQueueStatusInfo statusInfo2 = (CMQueueStatusInfo) e2;

		int result;

		switch (sortedColumnIndex) {
		case CMQueuesMainPanel.COL_QUEUE:
			result = statusInfo1.getQueueName().compareTo(statusInfo2.getQueueName());
			break;
		case CMQueuesMainPanel.COL_STATE:
			result = statusInfo1.getState().compareTo(statusInfo2.getState());
			break;
		case CMQueuesMainPanel.COL_COUNT:
			// Counts are parsed as integers so that "10" sorts after "9"; a count that is not a
			// decimal integer makes Integer.valueOf throw.
			result = Integer.valueOf(statusInfo1.getCount()).compareTo(Integer.valueOf(statusInfo2.getCount()));
			break;
		default:
			result = 0;
		}

		if (direction == DESCENDING) {
			result = -result;
		}

		return result;
	}
}
