package com.norbevia.cm.util.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Reads UTF-8 comma-separated records as CSVWriter and CSVUtils write them: quoted fields may hold
 * commas, doubled quotes and line breaks; records end with a line feed or carriage return and line
 * feed. Iterating gives the records not read yet; a read error during iteration is thrown as
 * UncheckedIOException.
 */
public class CSVReader implements Iterable<CSVRecord> {
	private final Reader in;
	/**
	 * -2 is used because -1 is a real value that means end of input.
	 */
	private int next = -2; // -2: nothing read ahead

	public CSVReader(InputStream in) {
		this.in = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	/**
	 * Reads the first record as the column names; an empty input gives an empty list.
	 */
	public List<String> readHeaders() throws IOException {
		List<String> headers = readRecord();
		return headers == null ? new ArrayList<String>() : headers;
	}

	@Override
	public Iterator<CSVRecord> iterator() {
		return new Iterator<CSVRecord>() {
			private List<String> record;
			// True while record holds a record that has been read ahead and not yet returned, so
			// repeated hasNext calls do not consume input.
			private boolean fetched;

			@Override
			public boolean hasNext() {
				if (!fetched) {
					try {
						record = readRecord();
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
					fetched = true;
				}
				return record != null;
			}

			@Override
			public CSVRecord next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				// Cleared so the next hasNext call reads the following record.
				fetched = false;
				return new CSVRecord(record);
			}
		};
	}

	/**
	 * @return the fields of the next record, or null at the end of the input
	 */
	private List<String> readRecord() throws IOException {
		int c = read();
		// End of input at the start of a record gives null, so a final line feed yields no extra
		// empty record.
		if (c == -1) {
			return null;
		}
		// An empty line gives one record with a single empty field.
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		while (true) {
			if (quoted) {
				if (c == -1) {
					throw new IOException("CSV: unterminated quoted field");
				}
				if (c == CSVUtils.QUOTE) {
					int d = read();
					if (d == CSVUtils.QUOTE) {
						field.append(CSVUtils.QUOTE);
					} else {
						// Characters after a closing quote are kept in the same field. For
						// example, "ab"c reads as abc.
						quoted = false;
						c = d;
						continue;
					}
				} else {
					field.append((char) c);
				}
			} else if (c == CSVUtils.QUOTE && field.length() == 0) {
				quoted = true;
			} else if (c == CSVUtils.SEPARATOR) {
				fields.add(field.toString());
				field.setLength(0);
			} else if (c == '\n' || c == -1) {
				break;
			} else if (c == '\r') {
				// A lone carriage return also ends the record. The character after it is kept for
				// the next read.
				int d = read();
				if (d != '\n') {
					next = d;
				}
				break;
			} else {
				field.append((char) c);
			}
			c = read();
		}
		fields.add(field.toString());
		return fields;
	}

	private int read() throws IOException {
		if (next != -2) {
			int c = next;
			next = -2;
			return c;
		}
		return in.read();
	}
}
