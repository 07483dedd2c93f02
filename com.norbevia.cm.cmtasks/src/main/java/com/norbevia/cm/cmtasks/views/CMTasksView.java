/*
 * Builds the tasks panel, adds a Refresh toolbar action that has the panel ask the CM again, and
 * loads the data once when the view is created.
 */
package com.norbevia.cm.cmtasks.views;

import com.norbevia.cm.cmtasks.ui.CMTasksInformationMainPanel;
import com.norbevia.cm.cmtools.core.CMToolsCorePlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * Shows the content manager's background tasks and starts or stops them and their manager.
 */
public class CMTasksView extends ViewPart {

	private CMTasksInformationMainPanel m_panel;

	public void createPartControl(Composite parent) {
		m_panel = new CMTasksInformationMainPanel(parent);
		Action refresh = new Action("Refresh") {
			@Override
			public void run() {
				m_panel.refreshDataFromCM();
			}
		};
		refresh.setToolTipText("Poll CM");
		refresh.setImageDescriptor(CMToolsCorePlugin.getDefault().getImageRegistry().getDescriptor(CMToolsCorePlugin.IMAGE_REFRESH));
		getViewSite().getActionBars().getToolBarManager().add(refresh);
		m_panel.refreshDataFromCM();
	}

	/**
	 * The panel exists only after createPartControl, which the workbench runs before it gives the
	 * view focus.
	 */
	public void setFocus() {
		m_panel.setFocus();
	}

}
