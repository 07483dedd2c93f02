package com.norbevia.cm.cmtasks.views;

import com.norbevia.cm.cmtasks.ui.CMTasksInformationMainPanel;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * Shows the content manager's background tasks and starts or stops them and their manager.
 */
public class CMTasksView extends ViewPart {

	private CMTasksInformationMainPanel m_panel;

	public void createPartControl(Composite parent) {
		m_panel = new CMTasksInformationMainPanel(parent);
	}

	public void setFocus() {
		m_panel.setFocus();
	}

}
