/*
 * Builds the starting page layout with the editor area hidden and three views stacked in one
 * folder that fills the page. Seven views and four perspectives are also offered as shortcuts in
 * the Show View and Open Perspective menus. The view ids here repeat the literals in
 * CMToolsPluginConstants instead of using those constants.
 */
package com.norbevia.cm.cmtools.rcp;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Perspective
 *
 */

public class Perspective implements IPerspectiveFactory
{

	/**
	 * Create the initial layout for a page. 
	 */
	public void createInitialLayout(IPageLayout layout)
	{
		// The editor area id is still needed as the folder's reference part even though the area
		// is hidden.
		String editorarea = layout.getEditorArea();

		// Hide the editor area for this perspective.
		layout.setEditorAreaVisible(false);

		// Not fixed, so users may move, close and reopen these views.
		layout.setFixed(false);

		layout.addShowViewShortcut("com.norbevia.cm.cmtop.views.CMTopView");

		layout.addShowViewShortcut("com.norbevia.cm.cmsize.views.CMSizeView");

		layout.addShowViewShortcut("com.norbevia.cm.cmtrace.views.CMTraceView");

		layout.addShowViewShortcut("com.norbevia.cm.cmtester.views.CMTesterView");

		layout.addShowViewShortcut("com.norbevia.cm.cmtasks.views.CMTasksView");

		layout.addShowViewShortcut("com.norbevia.cm.cmqueues.views.CMQueuesView");

		layout.addShowViewShortcut("com.ibm.norbevia.cm.ger.views.GERView");


		// With LEFT and a ratio of 1.0, the folder takes the entire space of the hidden editor
		// area.
		IFolderLayout folder = layout.createFolder("MainFolder", IPageLayout.LEFT, (float) 1.0,
			editorarea);
		folder.addView("com.norbevia.cm.cmsize.views.CMSizeView");
		folder.addView("com.norbevia.cm.cmtester.views.CMTesterView");
		folder.addView("com.ibm.norbevia.cm.ger.views.GERView");


		layout.addPerspectiveShortcut("com.norbevia.cm.cmdiagnostics.perspectives.CMDiagnosticsPerspective");

		layout.addPerspectiveShortcut("com.ibm.norbevia.pdc.pdctools.perspectives.PDCToolsPerspective");
		layout.addPerspectiveShortcut("com.norbevia.cm.cmbrowser.perspectives.CMBrowserPerspective");
		layout.addPerspectiveShortcut("com.norbevia.cm.cmtester.perspectives.CMTesterPerspective");
	}
}
