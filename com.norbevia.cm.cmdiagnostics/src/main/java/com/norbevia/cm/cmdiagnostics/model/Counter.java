package com.norbevia.cm.cmdiagnostics.model;

/**
 * A diagnostics counter of the CM, as its describe request gives it: name, type and description.
 */
public class Counter {
	private String name;
	private String type;
	private String description;

	/**
	 * Only the name is fixed at construction. Type and description stay null until set.
	 */
	public Counter(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
