/*
 * Shows the measure or template selected anywhere in the workbench window as a fully expanded
 * tree. A selection listener is registered with the window's selection service when the part
 * control is created and removed on dispose. The listener swaps the tree's input and icon for a
 * newly selected measure, and clears the tree when the selection is empty or its first element is
 * not a measure.
 */
package com.norbevia.cm.cmdiagnostics.views;

import com.norbevia.cm.cmdiagnostics.CMDiagnosticsPlugin;
import com.norbevia.cm.cmdiagnostics.model.Measure;
import com.norbevia.cm.cmdiagnostics.model.Template;
import com.norbevia.cm.cmdiagnostics.ui.measures.MeasureTree;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

public class MeasureOutline extends ViewPart {

	public static final String VIEW_ID = "com.norbevia.cm.cmdiagnostics.views.MeasureOutline";
	private ImageRegistry imageRegistry = CMDiagnosticsPlugin.getDefault().getImageRegistry();
	private MeasureTree tree;
	/**
	 * Measure currently shown; it is compared by identity so reselecting the same object skips
	 * rebuilding the tree, and it is reset to null whenever the tree is cleared.
	 */
	private Measure displaying;
	private ISelectionListener listener;
	
	@Override
	public void createPartControl(Composite parent) {
		tree = new MeasureTree(parent);
		
		listener = new ISelectionListener() {

			@Override
			public void selectionChanged(IWorkbenchPart part, ISelection selection) {
				// Text selected in an editor chooses no object and leaves the tree as it is.
				if(!(selection instanceof IStructuredSelection)) return;
				if(!selection.isEmpty()) {
					IStructuredSelection ssel = (IStructuredSelection) selection;
					Object obj = ssel.getFirstElement();
					if(obj instanceof Measure) {
						Measure m = (Measure) ssel.getFirstElement();
						if(displaying == m) return;
						
						displaying = m;
						Image measureImage;
						// A Template gets the template icon; any other measure gets the measures
						// icon.
						if(m instanceof Template) measureImage = imageRegistry.get("TEMPLATE");
						else measureImage = imageRegistry.get("MEASURES");
						
						tree.setMeasureIcon(measureImage);
						tree.getTree().setInput(m);
						tree.getTree().expandAll();
					} else {
						tree.clear();
						displaying = null;
					}
				} else {
					tree.clear();
					displaying = null;
				}
			}
			
		};
		
		ISelectionService ss = getSite().getWorkbenchWindow().getSelectionService();
		ss.addSelectionListener(listener);
		
		// The current selection is applied once here, since the listener only reacts to later
		// selection changes.
		ISelection sel = ss.getSelection();
		if(sel instanceof IStructuredSelection) {
			tree.setSelection(sel);
			tree.getTree().expandAll();
		}
	}

	@Override
	public void setFocus() {
		tree.getTree().getTree().setFocus();
	}
	
	@Override
	public void dispose() {
		getSite().getWorkbenchWindow().getSelectionService().removeSelectionListener(listener);
	}
}
