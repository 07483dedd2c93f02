package com.norbevia.cm.util.csv;

import java.io.IOException;
import java.io.Writer;

/**
 * Encoding of comma-separated values: a field holding a comma, a quote or a line break is put in
 * double quotes, with each quote inside doubled.
 */
public class CSVUtils {
	/**
	 * Package-private, so that CSVReader decodes with the same characters this class encodes with.
	 */
	static final char SEPARATOR = ',';
	static final char QUOTE = '"';

	private CSVUtils() {
	}

	/**
	 * Example: a,"b" gives "a,""b""". A null value gives an empty field.
	 */
	public static String encodeData(String value) {
		if (value == null) {
			return "";
		}
		boolean quote = false;
		// The scan stops at the first character that needs quoting.
		for (int i = 0; i < value.length() && !quote; i++) {
			char c = value.charAt(i);
			quote = c == SEPARATOR || c == QUOTE || c == '\r' || c == '\n';
		}
		if (!quote) {
			return value;
		}
		StringBuilder buf = new StringBuilder(value.length() + 8);
		buf.append(QUOTE);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == QUOTE) {
				buf.append(QUOTE);
			}
			buf.append(c);
		}
		return buf.append(QUOTE).toString();
	}

	/**
	 * Writes the values as one record, ended by a line feed.
	 */
	public static void encodeAndWrite(Writer writer, String... values) throws IOException {
		// No values write just a line feed, which CSVReader reads back as one empty field.
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				writer.write(SEPARATOR);
			}
			writer.write(encodeData(values[i]));
		}
		// Always a line feed, whatever the platform, which CSVReader accepts.
		writer.write('\n');
	}
}
