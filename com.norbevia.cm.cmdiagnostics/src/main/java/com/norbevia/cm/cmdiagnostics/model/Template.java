/*
 * Measure variant that reports the Template type and can carry a File.
 */
package com.norbevia.cm.cmdiagnostics.model;

import com.norbevia.cm.cmdiagnostics.constants.Constants;

import java.io.File;

public class Template extends Measure {
	private File file;

	/**
	 * Create a new template with the given base measure
	 */
	public Template(Measure basedOn) {
		// Keeps the base measure's name and copies all its settings through Measure's copy
		// constructor.
		this(basedOn.getName(), basedOn);
	}

	public Template(String name, Measure basedOn) {
		super(name, basedOn);
	}

	public Template(String name) {
		super(name);
	}

	public void setFile(File file) {
		this.file = file;
	}

	public File getFile() {
		return this.file;
	}

	@Override
	public Constants.MeasureType getType() {
		return Constants.MeasureType.Template;
	}
}
