/*
 * Hides table rows whose queue name differs from the chosen combo item. All rows are kept when
 * nothing is chosen or when the show-all text is chosen.
 */
package com.norbevia.cm.cmqueues.ui;

import com.norbevia.cm.cmqueues.model.CMQueueStatusInfo;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class StatusTableFilter extends ViewerFilter {

	private String filterString;
	private String filterShowAllString;

	public StatusTableFilter(String filterShowAllString) {
		this.filterShowAllString = filterShowAllString;
	}

	public void setFilterString(String filterString) {
		this.filterString = filterString;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
 		// The filter string is null before any combo selection, so every row shows at startup.
 		if (filterString == null || filterString.length() == 0) {
			return true;
		}
		
		CMQueueStatusInfo statusInfo = (CMQueueStatusInfo) element;
		if (!filterString.equals(filterShowAllString) && !filterString.equals(statusInfo.getQueueName())) {
			return false;
		}
		
		return true;
	}
}
