package com.norbevia.cm.cmtools.util;

/**
 * Compares two texts line by line, so texts that differ only in their line ends (\n, \r\n, \r)
 * are equal. A null text counts as empty.
 */
public class LineByLineStringComparator {

	private LineByLineStringComparator() {
	}

	public static int compareStrings(String first, String second) {
		// \r\n is tried before \r so a CRLF is one break. A limit of -1 keeps trailing empty
		// lines, so "a\n" (two lines) differs from "a".
		String[] firstLines = (first == null ? "" : first).split("\r\n|\r|\n", -1);
		String[] secondLines = (second == null ? "" : second).split("\r\n|\r|\n", -1);
		for (int i = 0; i < firstLines.length && i < secondLines.length; i++) {
			int result = firstLines[i].compareTo(secondLines[i]);
			if (result != 0) {
				return result;
			}
		}
		// With equal leading lines, the text with more lines sorts later.
		return firstLines.length - secondLines.length;
	}
}
