package com.norbevia.perfMonitor;

/**
 * The kinds of entry PerfMonitor creates. The name of a measure's type ("Time" or "Size") is the
 * unit its samples are given in.
 */
public enum PerfEntryTypeEnum {
	CATEGORY("Category"),
	COUNT("Count"),
	SIZE("Size"),
	TIME("Time");

	private final String name;

	private PerfEntryTypeEnum(String name) {
		this.name = name;
	}

	public String toString() {
		// The display name, not the constant name: TIME prints as "Time".
		return name;
	}
}
