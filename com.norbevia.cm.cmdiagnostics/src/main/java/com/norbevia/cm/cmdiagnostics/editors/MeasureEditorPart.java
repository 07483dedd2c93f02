/*
 * Workbench editor that shows one Measure from a MeasureInput in a MeasureEditor widget and tracks
 * a dirty flag for the workbench. init stores the measure and must run before createPartControl
 * builds the widget; any validity change reported by the widget marks the part dirty. Saving
 * commits the widget's values into the measure and writes them through DiagnosticsData, but only
 * when the measure is a template.
 */
package com.norbevia.cm.cmdiagnostics.editors;

import com.norbevia.cm.cmdiagnostics.CMDiagnosticsPlugin;
import com.norbevia.cm.cmdiagnostics.constants.Constants;
import com.norbevia.cm.cmdiagnostics.data.DiagnosticsData;
import com.norbevia.cm.cmdiagnostics.model.Measure;
import com.norbevia.cm.cmdiagnostics.model.Template;
import com.norbevia.cm.cmdiagnostics.ui.measures.MeasureEditor;
import com.norbevia.cm.cmtools.core.status.StatusFactory;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

public class MeasureEditorPart extends EditorPart {

	public static final String ID = "com.norbevia.cm.cmdiagnostics.editors.MeasureEditorPart";
	
	private ImageRegistry imageRegistry = CMDiagnosticsPlugin.getDefault().getImageRegistry();
	
	private Measure measure;
	
	private MeasureEditor editor;
	
	private boolean dirtyFlag;
	
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (!(input instanceof MeasureInput)) {
			throw new PartInitException("Invalid input type provided: " + input.getClass());
		}
		MeasureInput measureInput = (MeasureInput)input;
		measure = measureInput.getMeasure();
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		// Templates and ordinary measures get different title icons from the plugin's image
		// registry.
		if (measure.getType() == Constants.MeasureType.Template) {
			setTitleImage(imageRegistry.get("TEMPLATE"));
		} else {
			setTitleImage(imageRegistry.get("MEASURES"));			
		}
	}

	@Override
	public void createPartControl(Composite parent) {
		MeasureEditor.MeasureEditorListener listener = new MeasureEditor.MeasureEditorListener() {
			
			@Override
			public void validityChanged(boolean valid, String message) {
				// Any report marks the part dirty, even when valid is false, so an invalid edit
				// still enables Save.
				setDirty(true);
			}
		};

		editor = new MeasureEditor(listener, parent);
		editor.setInput(measure, measure.getType() == Constants.MeasureType.Template);
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// The flag is cleared first and set again only if writing the template fails; for a
		// non-template measure Save just clears it and writes nothing.
		setDirty(false);
		if (measure.getType() == Constants.MeasureType.Template) {
			try {
				// Read before commitToMeasure, which may change the name, so updateTemplate gets
				// the name the template had before this edit.
				String oldName = measure.getName();
				editor.commitToMeasure(measure);
				DiagnosticsData.get().updateTemplate(oldName, (Template)measure);
			} catch (IOException e) {
				setDirty(true);
				StatusFactory.showBlockingErrorStatus("com.norbevia.cm.cmdiagnostics", "Unable to save template: " + measure.getName(), e.getMessage());
			}
		}
		// Refreshes the tab title, which may differ after the commit.
		setPartName(measure.getName());
	}
	
	@Override
	public void doSaveAs() {
		return;
	}

	/**
	 * Firing PROP_DIRTY makes the workbench re-read isDirty and update the tab marker and Save
	 * enablement.
	 */
	private void setDirty(boolean dirty) {
		dirtyFlag = dirty;
		firePropertyChange(IEditorPart.PROP_DIRTY);
	}
	@Override
	public boolean isDirty() {
		return dirtyFlag;
	}
	
	@Override
	public boolean isSaveAsAllowed() {
		// True only for a template whose editor widget reports valid input.
		if (editor.isValid() && (measure.getType() == Constants.MeasureType.Template)) {
			return true;
		}
		return false;
	}

	@Override
	public void setFocus() {
		editor.setFocus();
	}

}
