/*
 * Writes query-size results to a file as comma-separated text, one row per info piece, with the
 * item's search path repeated on each row. writeDocStart writes the header row, write is called
 * once per item, writeDocEnd adds nothing, and close releases the file. FileWriter buffers its
 * output, so rows may not reach the file until close.
 */
package com.norbevia.cm.cmsize.io;

import com.norbevia.cm.cmsize.model.QuerySizeInfoPiece;
import com.norbevia.cm.cmsize.model.QuerySizeResponseItem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class CSVQuerySizeResponseItemWriter implements
		QuerySizeResponseItemWriter {

	private FileWriter writer;

	public CSVQuerySizeResponseItemWriter(File file) throws IOException {
		this.writer = new FileWriter(file);
	}

	public void writeDocStart() throws IOException {
		writer.write("searchPath,objectClass,size,count,dataSize,metadataSize\n");
	}

	public void writeDocEnd() throws IOException {
		// nothing to do
	}

	public void write(QuerySizeResponseItem item) throws IOException {
		List<QuerySizeInfoPiece> pieces = item.getInfoPieces();
		for (QuerySizeInfoPiece piece : pieces) {
			writer.write(escape(item.getSearchPath()));
			writer.write(",");
			writer.write(piece.objectClass);
			writer.write(",");
			writer.write(String.valueOf(piece.size));
			writer.write(",");
			writer.write(String.valueOf(piece.count));
			// Only pieces whose class is "output" get the dataSize and metadataSize columns, so
			// every other row stops after count with four fields instead of six.
			if (piece.objectClass.equals("output")) {
				writer.write(",");
				writer.write(String.valueOf(piece.dataSize));
				writer.write(",");
				writer.write(String.valueOf(piece.metadataSize));
			}
			writer.write("\n");
		}
	}

	/**
	 * Doubles each quote, then wraps the value in quotes if it holds a comma or quote: a"b,c
	 * becomes a""b,c and then "a""b,c". A null path makes replaceAll throw NullPointerException.
	 */
	private String escape(String input) {
		String result = input.replaceAll("\"", "\"\"");
		if (result.contains(",") || result.contains("\"")) {
			result = "\"" + result + "\"";
		}
		return result;
	}

	public void close() throws IOException {
		writer.close();
	}

}
