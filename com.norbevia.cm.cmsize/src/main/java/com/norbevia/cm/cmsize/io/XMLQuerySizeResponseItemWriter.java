/*
 * Writes response items as XML under a single CMSizeResults root. Each item becomes an item
 * element holding its searchPath and one info element per piece. Calls must go writeDocStart, then
 * write for each item, then writeDocEnd, then close; without writeDocEnd the root is left open. No
 * XML declaration is written.
 */
package com.norbevia.cm.cmsize.io;

import com.norbevia.cm.cmsize.model.QuerySizeInfoPiece;
import com.norbevia.cm.cmsize.model.QuerySizeResponseItem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class XMLQuerySizeResponseItemWriter implements
		QuerySizeResponseItemWriter {
	public static final String rootElement = "CMSizeResults";

	private FileWriter writer;

	public XMLQuerySizeResponseItemWriter(File file) throws IOException {
		this.writer = new FileWriter(file);
	}

	public void writeDocStart() throws IOException {
		writer.write("<" + rootElement + ">\n");
	}

	public void writeDocEnd() throws IOException {
		writer.write("</" + rootElement + ">");
	}

	public void write(QuerySizeResponseItem item) throws IOException {
		// Each item ends with a newline, but all of its pieces are written on one line.
		writer.write("<item>\n");
		writer.write("<searchPath>");
		writer.write(escape(item.getSearchPath()));
		writer.write("</searchPath>");
		List<QuerySizeInfoPiece> infoPieces = item.getInfoPieces();
		for (QuerySizeInfoPiece piece : infoPieces) {
			// The class name is escaped here because it goes inside a double-quoted attribute,
			// where a quote would end the value.
			writer.write("<info objectClass=\"" + escape(piece.objectClass) + "\">");
			writer.write("<size>");
			writer.write(String.valueOf(piece.size));
			writer.write("</size>");
			writer.write("<count>");
			writer.write(String.valueOf(piece.count));
			writer.write("</count>");
			// As in the CSV output, only "output" pieces carry the dataSize and metadataSize
			// elements.
			if (piece.objectClass.equals("output")) {
				writer.write("<dataSize>");
				writer.write(String.valueOf(piece.dataSize));
				writer.write("</dataSize>");
				writer.write("<metadataSize>");
				writer.write(String.valueOf(piece.metadataSize));
				writer.write("</metadataSize>");
			}
			writer.write("</info>");
		}
		writer.write("</item>\n");
	}

	// Escapes XML markup characters in text and attribute values
	private String escape(String input) {
		// A null search path stays null, and Writer.write then throws NullPointerException on it.
		if (input == null) {
			return null;
		}
		// & must be replaced first so the entities made by the later replacements are not escaped
		// again. "a<b" gives "a&lt;b"; replacing & last would give "a&amp;lt;b".
		return input.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	public void close() throws IOException {
		writer.close();
	}

}
