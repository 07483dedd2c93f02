package com.norbevia.cm.cmdiagnostics.data;

import com.norbevia.cm.cmdiagnostics.model.Measure;
import com.norbevia.cm.cmdiagnostics.model.Template;

import java.util.List;

/**
 * These are the functions a listener notified of changes to the data
 * needs to implement.
 */
public interface DiagnosticsDataChangeListener {
	/**
	 * Notifies the listener of initialization completion.
	 * @param source	The source of the event.
	 */
	public void initialize(DiagnosticsData source);
	/**
	 * Notifies the listener of changes to the measures.
	 * @param allMeasures	A list of all the measures.
	 */
	public void measuresChanged(List<Measure> allMeasures);

	/**
	 * Notifies the listener of changes to the templates.
	 * @param allTemplates	A list of all the templates.
	 */
	public void templatesChanged(List<Template> allTemplates);
}
