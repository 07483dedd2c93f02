/*
 * Supplies the text for each cell of the tasks table by mapping the panel's column indices to the
 * matching field of a CMTaskInformation row. Column images are always null, and an index outside
 * the three known columns yields an empty string.
 */
package com.norbevia.cm.cmtasks.ui;

import com.norbevia.cm.cmtasks.model.CMTaskInformation;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * The label provider for the tasks info table.
 * 
 */
public class TasksInformationTableLabelProvider extends LabelProvider implements ITableLabelProvider {

	public TasksInformationTableLabelProvider() {
		super();
	}

	@Override
	public String getColumnText(Object element, int index) {
		// Every element must be a CMTaskInformation, otherwise the cast throws a
		// ClassCastException.
		CMTaskInformation taskInformation = ((CMTaskInformation) element);

		switch (index) {

		case CMTasksInformationMainPanel.COL_TASK_NAME:
			return taskInformation.getTaskName();

		case CMTasksInformationMainPanel.COL_QUEUE_NAME:
			return taskInformation.getQueueName();

		case CMTasksInformationMainPanel.COL_RUNNING_STATE:
			return taskInformation.getRunningState();
		}
		return "";
	}

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}
}
