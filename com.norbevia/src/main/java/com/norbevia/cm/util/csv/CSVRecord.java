package com.norbevia.cm.util.csv;

import java.util.List;

/**
 * One record read by CSVReader, its fields decoded.
 */
public class CSVRecord {
	private final List<String> fields;

	CSVRecord(List<String> fields) {
		// The list is kept as given, not copied.
		this.fields = fields;
	}

	/**
	 * A column past the end of a short record reads as null.
	 */
	public String get(int index) {
		return index < fields.size() ? fields.get(index) : null;
	}

	public int getInt(int index) {
		// A column past the end gives null, and Integer.parseInt then throws
		// NumberFormatException.
		return Integer.parseInt(get(index));
	}
}
