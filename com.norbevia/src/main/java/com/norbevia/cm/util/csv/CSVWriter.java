package com.norbevia.cm.util.csv;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes comma-separated records field by field. Like PrintWriter it does not throw: the first
 * write error is kept, later writes are dropped, and getError returns it.
 */
public class CSVWriter {
	private Writer out;
	private String lineSeparator = "\n";
	/**
	 * Decides whether a separator goes before the next field.
	 */
	private boolean atRecordStart = true;
	private IOException error;

	public CSVWriter(Writer out) {
		this.out = out;
	}

	/**
	 * Writes UTF-8.
	 */
	public CSVWriter(OutputStream out) {
		this(new OutputStreamWriter(out, StandardCharsets.UTF_8));
	}

	/**
	 * CSVReader ends records only at a line feed or carriage return; other separators are not read
	 * back as record ends.
	 */
	public void setLineSeparator(String lineSeparator) {
		this.lineSeparator = lineSeparator;
	}

	/**
	 * Writes the value as the next field, quoted where needed.
	 */
	public CSVWriter write(String value) {
		return writeRaw(CSVUtils.encodeData(value));
	}

	public CSVWriter write(int value) {
		return writeRaw(Integer.toString(value));
	}

	/**
	 * Writes the text as the next field as it is, without quoting.
	 */
	public CSVWriter writeRaw(String text) {
		if (!atRecordStart) {
			append(String.valueOf(CSVUtils.SEPARATOR));
		}
		append(text);
		atRecordStart = false;
		return this;
	}

	/**
	 * Writes the value formatted by String.format as the next field, for example "0x%08X".
	 */
	public CSVWriter writeFormattedRaw(String format, int value) {
		// For example, "0x%08X" with 255 gives 0x000000FF.
		return writeRaw(String.format(format, value));
	}

	/**
	 * With no fields written, this produces an empty line.
	 */
	public void endRecord() {
		append(lineSeparator);
		atRecordStart = true;
	}

	public IOException getError() {
		return error;
	}

	/**
	 * An error from closing is kept only if no write error came first.
	 */
	public void close() {
		try {
			out.close();
		} catch (IOException e) {
			if (error == null) {
				error = e;
			}
		}
	}

	private void append(String text) {
		if (error == null) {
			try {
				out.write(text);
			} catch (IOException e) {
				error = e;
			}
		}
	}
}
