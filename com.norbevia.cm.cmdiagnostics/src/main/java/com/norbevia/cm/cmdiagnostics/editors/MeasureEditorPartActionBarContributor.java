/*
 * Adds the workbench's standard Save action to the toolbar for measure editors; that action calls
 * the active editor's doSave, so saving flows into MeasureEditorPart. The contributor keeps no
 * state, so dispose and setActiveEditor do nothing.
 */
package com.norbevia.cm.cmdiagnostics.editors;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.actions.ActionFactory;

public class MeasureEditorPartActionBarContributor implements IEditorActionBarContributor {

	@Override
	public void dispose() {
		return;
	}

	@Override
	public void init(IActionBars bars, IWorkbenchPage page) {
		fillToolBar(bars.getToolBarManager(), page);
	}
	
	private void fillToolBar(IToolBarManager manager, IWorkbenchPage page) {
		manager.add(ActionFactory.SAVE.create(page.getWorkbenchWindow()));
	}

	@Override
	public void setActiveEditor(IEditorPart targetEditor) {
		return;
	}

}
