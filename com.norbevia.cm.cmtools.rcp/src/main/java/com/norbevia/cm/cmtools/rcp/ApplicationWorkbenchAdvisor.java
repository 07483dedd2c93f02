package com.norbevia.cm.cmtools.rcp;

import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * This workbench advisor creates the window advisor, and specifies the
 * perspective id for the initial window.
 * 
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor
{

	// Perspective Id
	public static final String PERSPECTIVE_ID = "CMTools_RCP.perspective";

	/**
	 * Creates the Application Workbench Window Advisor
	 * 
	 * @param configurer
	 *            The CM Tools Workbench Window Configurer.
	 * 
	 * @return the Application Workbench Window Advisor
	 */
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(
		IWorkbenchWindowConfigurer configurer)
	{
		// A new window advisor is made for every workbench window that opens.
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	/**
	 * Returns the perspective id for the initial window.
	 */
	public String getInitialWindowPerspectiveId()
	{
		// The first window opens in the browser perspective, not in PERSPECTIVE_ID.
		return "com.norbevia.cm.cmbrowser.perspectives.CMBrowserPerspective";
	}


	/**
	 * Initializes this workbench advisor with the given workbench configurer
	 * before any windows are created, and enables saving and restoring of the
	 * workbench state.
	 * 
	 */
	@Override
	public void initialize(IWorkbenchConfigurer configurer)
	{
		// The base class must store the configurer before save and restore is turned on.
		super.initialize(configurer);
		// Remember User Selects Perspective
		configurer.setSaveAndRestore(true);
	}


}
