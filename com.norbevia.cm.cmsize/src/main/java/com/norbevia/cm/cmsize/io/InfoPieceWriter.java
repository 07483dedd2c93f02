/*
 * Base for writers that turn info pieces into text on a character stream. Subclasses supply the
 * format for one piece, and the list overload passes each piece to it in list order. The stream is
 * held here and is released by close.
 */
package com.norbevia.cm.cmsize.io;

import com.norbevia.cm.cmsize.model.QuerySizeInfoPiece;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

public abstract class InfoPieceWriter {
	protected Writer writer;

	/**
	 * Opens the file for writing, which replaces any content already in it, then uses the Writer
	 * constructor.
	 */
	public InfoPieceWriter(File file) throws IOException {		
		this(new FileWriter(file));
	}

	public InfoPieceWriter(Writer writer) {
		this.writer = writer;
	}

	protected void writeString(String string) throws IOException
	{
		writer.write(string);
	}
	

	/**
	 * An empty list writes nothing, and each piece goes through the subclass's single-piece write.
	 */
	public void write(List<QuerySizeInfoPiece> querySizeInfoPieces) throws IOException
	{
		for (int i=0; i < querySizeInfoPieces.size(); i++)
		{
			QuerySizeInfoPiece piece = querySizeInfoPieces.get(i);

			this.write(piece);
		}
	}
	
	public abstract void write(QuerySizeInfoPiece piece) throws IOException;

	public void close() throws IOException {
		writer.close();
	}
}
