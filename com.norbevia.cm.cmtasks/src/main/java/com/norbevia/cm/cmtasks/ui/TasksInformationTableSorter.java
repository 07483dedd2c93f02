/*
 * Orders the tasks table by one column at a time, comparing the chosen field as strings and
 * negating the result for descending order. The panel's header listener calls setColumn on each
 * click and then refreshes the viewer, which calls compare for each pair of rows.
 */
package com.norbevia.cm.cmtasks.ui;

import com.norbevia.cm.cmtasks.model.CMTaskInformation;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * The sorter used for the tasks info table.
 * 
 */
public class TasksInformationTableSorter extends ViewerSorter {

	private int sortedColumnIndex = CMTasksInformationMainPanel.COL_TASK_NAME;
	/**
	 * These values are chosen so that 1 - direction switches between them.
	 */
	private static final int ASCENDING = 0;
	private static final int DESCENDING = 1;

	private int direction = ASCENDING;

	public TasksInformationTableSorter() {
		super();
	}

	public void setColumn(int column) {
		// A repeat click on the same column flips the direction, for example ASCENDING 0 becomes 1
		// - 0 = 1, which is DESCENDING. A different column always restarts at ascending.
		if (column == this.sortedColumnIndex) {
			direction = 1 - direction;
		} else {
			this.sortedColumnIndex = column;
			direction = ASCENDING;
		}
	}

	public int compare(Viewer viewer, Object e1, Object e2) {
		CMTaskInformation statusInfo1 = (CMTaskInformation) e1;
		CMTaskInformation statusInfo2 = (CMTaskInformation) e2;
		int result = 0;

		switch (this.sortedColumnIndex) {
		case CMTasksInformationMainPanel.COL_TASK_NAME:
			// String.compareTo is case-sensitive, so for example "Zeta" sorts before "alpha".
			result = statusInfo1.getTaskName().compareTo(statusInfo2.getTaskName());
			break;
		case CMTasksInformationMainPanel.COL_QUEUE_NAME:
			result = statusInfo1.getQueueName().compareTo(statusInfo2.getQueueName());
			break;
		case CMTasksInformationMainPanel.COL_RUNNING_STATE:
			result = statusInfo1.getRunningState().compareTo(statusInfo2.getRunningState());
			break;
		}

		if (direction == DESCENDING) {
			result = -result;
		}

		return result;
	}

}
