/*
 * Builds the queue status panel and adds a Refresh toolbar action that asks the panel to poll the
 * CM again.
 */
package com.norbevia.cm.cmqueues.views;

import com.norbevia.cm.cmqueues.ui.CMQueuesMainPanel;
import com.norbevia.cm.cmtools.core.CMToolsCorePlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * Shows the status of the content manager's background task queues.
 */
public class CMQueuesView extends ViewPart {

	private CMQueuesMainPanel m_panel;

	public void createPartControl(Composite parent) {
		m_panel = new CMQueuesMainPanel(parent);
		Action refresh = new Action("Refresh") {
			@Override
			public void run() {
				m_panel.refreshDataFromCM();
			}
		};
		refresh.setToolTipText("Poll CM");
		refresh.setImageDescriptor(CMToolsCorePlugin.getDefault().getImageRegistry().getDescriptor(CMToolsCorePlugin.IMAGE_REFRESH));
		getViewSite().getActionBars().getToolBarManager().add(refresh);
		// This first poll runs at creation, so the table has data before the user presses Refresh.
		m_panel.refreshDataFromCM();
	}

	public void setFocus() {
		m_panel.setFocus();
	}

}
