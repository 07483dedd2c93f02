/*
 * Writes each info piece as one line: its object class and count joined by a delimiter the caller
 * picks. Size fields are not written.
 */
package com.norbevia.cm.cmsize.io;

import com.norbevia.cm.cmsize.model.QuerySizeInfoPiece;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DelimitedInfoPieceWriter extends InfoPieceWriter {
	private String delimiter;
	public DelimitedInfoPieceWriter(File file, String delimiter) throws IOException {
		super(file);
		this.delimiter = delimiter;
	}
	public DelimitedInfoPieceWriter(FileWriter writer, String delimiter) throws IOException {
		super(writer);
		this.delimiter = delimiter;
	}
	/**
	 * With delimiter ";" a piece of class folder and count 12 gives the line folder;12.
	 */
	public void write(QuerySizeInfoPiece piece) throws IOException {
		writeString(piece.objectClass);
		writeString(delimiter);
		writeString(Long.toString(piece.count));
		writeString("\n");
	}
}
