/*
 * Holds a report as column names plus string rows, and can classify each column as whole-number or
 * string by scanning every cell. Rows are added one array at a time; figureOutNumberColumns must
 * run after the rows are in and before getColumnType is used.
 */
package com.norbevia.cm.cmdiagnostics.model;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Stores a 2-dimensional table for a report. Represents the entire report output for one request for data.
 */
public class ReportTable {
	public final static int COLUMN_TYPE_WHOLE_NUMBER = 0;
	public final static int COLUMN_TYPE_STRING = 1;

	/**
	 * Matched against the whole cell: "007" counts, while "-3" and "1.5" do not.
	 */
	public final static String PATTERN_WHOLE_NUMBER = "\\d+";

	public class ReportTableRow {
		private String[] values;

		/**
		 * Returns null for a column past the end of a short row.
		 */
		public String getCell(int column) {
			if (column < values.length) {
				return values[column];
			}
			return null;
		}

		public int getSize() {
			return values.length;
		}

		public ReportTableRow(String[] values) {
			this.values = values;
		}
	}

	private String[] columnNames;
	private int[] columnTypes;
	private ArrayList<ReportTableRow> rows;

	public ReportTable(String[] columnNames) {
		this.columnNames = columnNames;
		rows = new ArrayList<ReportTableRow>();
	}

	public void figureOutNumberColumns() {
		columnTypes = new int[columnNames.length];
		for (int col = 0; col < columnNames.length; col++) {
			boolean allMatchNumber = true;

			// Stops at the first cell that is not a number; with no rows, every column stays typed
			// as a whole number.
			for (int row = 0; row < rows.size() && allMatchNumber; row++) {
				String cell = rows.get(row).getCell(col);
				if (! isWholeNumber(cell)) {
					allMatchNumber = false;
				}
			}

			if (allMatchNumber) {
				columnTypes[col] = COLUMN_TYPE_WHOLE_NUMBER;
			}
			else {
				columnTypes[col] = COLUMN_TYPE_STRING;
			}
		}
	}

	private boolean isWholeNumber(String string) {
		return Pattern.matches(PATTERN_WHOLE_NUMBER, string);
	}

	public int getColumnIndex(String columnName) {
		for (int i = 0; i < columnNames.length; i++) {
			if (columnNames[i].equals(columnName)) {
				return i;
			}
		}
		return -1;
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	/**
	 * Indexes beyond the column count give -1 instead of throwing.
	 */
	public int getColumnType(int index) {
		if (index < columnTypes.length) {
			return columnTypes[index];
		}
		return -1;
	}

	public ArrayList<ReportTableRow> getRows() {
		return rows;
	}

	public void clearRows() {
		rows.clear();
	}

	public void addRow(String[] values) {
		rows.add(new ReportTableRow(values));

	}
}
