/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.tempcache): the data a temporary
 * file cache stores, read from an input stream or a reader in chunks and written to the file
 * (characters as UTF-8). Subclasses may send each chunk elsewhere as well.
 */
package com.norbevia.cmutils.tempcache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class CMTempDataReaderWriter
{
	private static final int CHUNK_SIZE = 32 * 1024;

	private InputStream dataStream;
	private Reader reader;
	private OutputStream outputStream;
	private Writer writer;
	private byte[] bufferBytes;
	private char[] bufferCharacters;

	public CMTempDataReaderWriter(InputStream dataStream)
	{
		this.dataStream = dataStream;
	}

	public CMTempDataReaderWriter(Reader reader)
	{
		this.reader = reader;
	}

	public boolean isInputStream()
	{
		return dataStream != null;
	}

	public boolean isReader()
	{
		return reader != null;
	}

	/**
	 * The chunk last read from an input stream.
	 */
	public byte[] getBufferBytes()
	{
		return bufferBytes;
	}

	/**
	 * The chunk last read from a reader.
	 */
	public char[] getBufferCharacters()
	{
		return bufferCharacters;
	}

	void prepareForWriting(OutputStream out)
	{
		outputStream = out;
		if (isReader())
			writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
	}

	void prepareForReading()
	{
		if (isReader())
			bufferCharacters = new char[CHUNK_SIZE];
		else
			bufferBytes = new byte[CHUNK_SIZE];
	}

	/**
	 * Reads the next chunk into the buffer; -1 at the end of the data.
	 */
	int readChunk() throws IOException
	{
		return isReader() ? reader.read(bufferCharacters) : dataStream.read(bufferBytes);
	}

	/**
	 * Writes the first numRead units of the buffer to the file.
	 */
	public void writeChunk(int numRead) throws Exception
	{
		if (isReader())
			writer.write(bufferCharacters, 0, numRead);
		else
			outputStream.write(bufferBytes, 0, numRead);
	}

	public void flush() throws IOException
	{
		if (writer != null)
			writer.flush();
		else if (outputStream != null)
			outputStream.flush();
	}

	/**
	 * Closes the file and a reader source; an input stream source is left to its owner.
	 */
	public void close() throws IOException
	{
		if (isReader())
			reader.close();
		if (writer != null)
			writer.close();
		else if (outputStream != null)
			outputStream.close();
	}
}
