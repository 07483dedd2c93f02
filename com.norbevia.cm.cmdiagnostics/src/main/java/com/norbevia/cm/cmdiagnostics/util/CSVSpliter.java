/*
 * Splits CSV text into rows of cell strings in one pass, tracking whether the scan is inside
 * double quotes so commas and line breaks there stay part of the cell.
 */
package com.norbevia.cm.cmdiagnostics.util;

import java.util.ArrayList;

public class CSVSpliter {
	public static ArrayList<String[]> splitCSV(String s) {
		ArrayList<String[]> rowset = new ArrayList<String[]>();
		ArrayList<String> row = new ArrayList<String>();
		StringBuffer cell = new StringBuffer();
		char[] chars = new char[s.length()+1];

		s.getChars(0, s.length(), chars, 0);
		// The extra slot holds a sentinel so the lookahead at i+1 stays in bounds on the last real
		// character.
		chars[chars.length - 1] = (char)0;

		boolean insideQuote = false;

		for(int i=0; i<chars.length - 1; i++) {
			if(chars[i] == '\"') {
				if(insideQuote) {
					// Inside quotes, a doubled quote yields one literal quote and the second is
					// skipped.
					if(chars[i+1] == '\"') {
						i++;
						cell.append('\"');
					} else {
						insideQuote = false;
					}
				} else {
					insideQuote = true;
				}
			} else if((chars[i] == '\r' || chars[i] == '\n') && !insideQuote) {
				if(chars[i] == '\r' && chars[i+1] == '\n') i++;
				row.add(cell.toString());
				cell.setLength(0);
				
				String[] rowArray = new String[row.size()];
				row.toArray(rowArray);
				rowset.add(rowArray);
				row.clear();
			} else if(chars[i] == ',' && !insideQuote) {
				row.add(cell.toString());
				cell.setLength(0);
			} else {
				cell.append(chars[i]);
			}
		}
		return rowset;
	}
}
