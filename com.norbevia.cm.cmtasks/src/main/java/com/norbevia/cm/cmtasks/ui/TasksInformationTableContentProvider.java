package com.norbevia.cm.cmtasks.ui;

import com.norbevia.cm.cmtasks.request.TasksInformationRequest;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * The content provider for the tasks info table: the tasks the input request has parsed.
 */
public class TasksInformationTableContentProvider implements IStructuredContentProvider {

	/**
	 * The viewer input must be a TasksInformationRequest, or the cast fails. There is one row per
	 * parsed task, in list order.
	 */
	public Object[] getElements(Object inputElement) {
		return ((TasksInformationRequest) inputElement).getTasksInformation().toArray();
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
