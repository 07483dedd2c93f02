/*
 * Lays out the initial Eclipse workbench page for the diagnostics perspective: two stacked view
 * folders left of the editor area, plus an action set and new-wizard, perspective and show-view
 * shortcuts. createInitialLayout stores the page layout in a field before calling the helpers,
 * which all read that field, so they work only when called after it is set.
 */
package com.norbevia.cm.cmdiagnostics.perspectives;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class CMDiagnosticsPerspective implements IPerspectiveFactory
{
	/**
	 * Set at the start of createInitialLayout; null until then.
	 */
	private IPageLayout factory;

	@Override
	public void createInitialLayout(IPageLayout factory)
	{
		this.factory = factory;
		addViews();
		addActionSets();
		addNewWizardShortcuts();
		addPerspectiveShortcuts();
		addViewShortcuts();
	}

	private void addViews()
	{
		// This folder takes 30% of the page width, to the left of the editor area.
		IFolderLayout topLeft = factory.createFolder("topLeft", IPageLayout.LEFT, 0.3f, //$NON-NLS-1$
				factory.getEditorArea());
		topLeft.addView("com.norbevia.cm.cmdiagnostics.views.MeasureSelectorView"); //$NON-NLS-1$

		// Placed below the folder whose id is "topLeft", taking half of its height; the id passed
		// here must match the first folder's id exactly.
		IFolderLayout bottomLeft = factory.createFolder("topRight", IPageLayout.BOTTOM, 0.5f, //$NON-NLS-1$
				"topLeft"); //$NON-NLS-1$
		bottomLeft.addView("com.norbevia.cm.cmdiagnostics.views.MeasureOutline"); //$NON-NLS-1$
	}

	private void addActionSets()
	{
		factory.addActionSet("CMTools Core.actionSet1");
	}

	private void addPerspectiveShortcuts()
	{
		factory.addPerspectiveShortcut("CMTools_RCP.perspective");
		factory.addPerspectiveShortcut("com.norbevia.cm.cmbrowser.perspectives.CMBrowserPerspective");
	}

	private void addNewWizardShortcuts()
	{
		factory.addNewWizardShortcut("com.norbevia.cm.cmdiagnostics.wizards.NewMeasureWizard");
		factory.addNewWizardShortcut("com.norbevia.cm.cmdiagnostics.wizards.NewTemplateWizard");
	}

	private void addViewShortcuts()
	{
		factory.addShowViewShortcut("com.norbevia.cm.cmdiagnostics.views.MeasureSelectorView");
		factory.addShowViewShortcut("com.norbevia.cm.cmdiagnostics.views.MeasureOutline");
	}

}
