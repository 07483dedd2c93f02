/*
 * Editor input that carries one Measure plus a Target saying whether it is meant for the measure
 * editor or the report editor. MeasureInputMatchingStrategy reads both to decide whether an open
 * editor already shows it, and the name and tooltip are the measure's name.
 */
package com.norbevia.cm.cmdiagnostics.editors;

import com.norbevia.cm.cmdiagnostics.CMDiagnosticsPlugin;
import com.norbevia.cm.cmdiagnostics.model.Measure;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class MeasureInput implements IEditorInput {
	
	public enum Target {
		Editor,
		Report
	}

	private Measure measure;
	
	private Target target;
	
	public MeasureInput(Measure measure, Target target) {
		this.measure = measure;
		this.target = target;
	}
	
	public Measure getMeasure() {
		return measure;
	}
	
	/**
	 * False here and a null persistable keep this input out of the recently opened list and out of
	 * workbench restore.
	 */
	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		ImageRegistry imageRegistry = CMDiagnosticsPlugin.getDefault().getImageRegistry();
		return imageRegistry.getDescriptor("MEASURES");
	}

	@Override
	public String getName() {
		return measure.getName();
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return measure.getName();
	}

	@Override
	public Object getAdapter(Class adapter) {
		return null;
	}
	
	public Target getTarget() {
		return target;
	}

}
