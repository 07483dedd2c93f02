package com.norbevia.cm.cmqueues.views;

import com.norbevia.cm.cmqueues.ui.CMQueuesMainPanel;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * Shows the status of the content manager's background task queues.
 */
public class CMQueuesView extends ViewPart {

	private CMQueuesMainPanel m_panel;

	public void createPartControl(Composite parent) {
		m_panel = new CMQueuesMainPanel(parent);
	}

	public void setFocus() {
		m_panel.setFocus();
	}

}
