/*
 * Tells the workbench whether an already open editor should be reused for a MeasureInput. A match
 * needs both inputs to be MeasureInputs, the open editor's class to fit the new input's Target
 * (MeasureEditorPart for Editor, ReportEditor for Report), and both inputs to hold the very same
 * Measure object.
 */
package com.norbevia.cm.cmdiagnostics.editors;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PartInitException;

public class MeasureInputMatchingStrategy implements IEditorMatchingStrategy {

	@Override
	public boolean matches(IEditorReference editorRef, IEditorInput input) {
		try {
			IEditorInput otherInput = editorRef.getEditorInput();
			if (!(otherInput instanceof MeasureInput) || !(input instanceof MeasureInput)) {
				return false;
			}
			
			MeasureInput input1 = (MeasureInput)input;
			MeasureInput input2 = (MeasureInput)otherInput;
			
			if (!isCorrectInputTypeForEditor(editorRef, input1)) {
				return false;
			}

			// Identity, not equals: two Measure objects with equal content still open separate
			// editors.
			if (input1.getMeasure() == input2.getMeasure()) {
				return true;
			} 
			return false;
		} catch (PartInitException e) {
			// the editor's input could not be restored; treat as no match
		}
		return false;
	}

	private boolean isCorrectInputTypeForEditor(IEditorReference editorRef,
			MeasureInput input1) {
		if (isCorrectInputForEditorPart(editorRef, input1) || isCorrectInputForReport(editorRef, input1)) {
			return true;
		}
		return false;
	}

	private boolean isCorrectInputForReport(IEditorReference editorRef,
			MeasureInput input1) {
		// getEditor(false) does not create the part, so an editor that has not been restored yet
		// returns null and never matches.
		if ((editorRef.getEditor(false) instanceof ReportEditor) && (input1.getTarget() == MeasureInput.Target.Report)) {
			return true;
		}
		return false;
	}

	private boolean isCorrectInputForEditorPart(IEditorReference editorRef,
			MeasureInput input1) {
		if ((editorRef.getEditor(false) instanceof MeasureEditorPart) && (input1.getTarget() == MeasureInput.Target.Editor)) {
			return true;
		}
		return false;
	}

}
