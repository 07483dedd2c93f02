/*
 * Supplies the filter combo's items: first the show-all text given to the constructor, then each
 * queue name from the request's parsed list, in reply order.
 */
package com.norbevia.cm.cmqueues.ui;

import com.norbevia.cm.cmqueues.model.CMQueueStatus;
import com.norbevia.cm.cmqueues.request.QueueStatusRequest;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class FilterComboContentProvider implements IStructuredContentProvider {

	private String defaultComboItem;
	
	public FilterComboContentProvider(String defaultComboItem) {
		this.defaultComboItem = defaultComboItem;
	}
	
	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		
	}

	public void dispose() {
	}

	public Object[] getElements(Object inputElement) {
		return getComboItems(inputElement);
	}

	/**
	 * A new list is built on every call, so a combo refresh after a new reply shows the current
	 * queues. With nothing parsed yet, the combo holds only the show-all item.
	 */
	private Object[] getComboItems(Object inputElement) {
		List<String> comboItems = new ArrayList<String>();
		
		comboItems.add(defaultComboItem);
		
		for (CMQueueStatus queueStatus : ((QueueStatusRequest)inputElement).getQueuesStatus()) {
			comboItems.add(queueStatus.getQueueName());
		}
		
		return comboItems.toArray();
	}
}
