/*
 * Extends the temp-data reader/writer so each chunk it handles is also copied to one
 * caller-supplied output: a byte stream when built from an InputStream, or a character writer when
 * built from a Reader. Flush and close act on the superclass first, then on the output that
 * matches the source kind.
 */
package com.norbevia.cm.client;

import com.norbevia.cmutils.tempcache.CMTempDataReaderWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;

/**
 * Same behavior as CMTempDataReaderWriter, but will simultaneously write to one OutputStream as well as the file if
 * appropriate.
 * 
 */
public class CMTempDataReaderDualWriter extends CMTempDataReaderWriter
{

	private OutputStream outputStream;
	private OutputStreamWriter outputStreamWriter;

	public CMTempDataReaderDualWriter(InputStream inputStream, OutputStream outputStream)
	{
		super(inputStream);
		this.outputStream = outputStream;
	}

	public CMTempDataReaderDualWriter(Reader reader, OutputStreamWriter outputStream)
	{
		super(reader);
		this.outputStreamWriter = outputStream;
	}

	@Override
	public void writeChunk(int actualRead) throws Exception
	{
		// The superclass handles the chunk first. Only the first actualRead entries of its buffer
		// are copied, because that is how many the last read filled.
		super.writeChunk(actualRead);
		if (isReader())
		{
			outputStreamWriter.write(getBufferCharacters(), 0, actualRead);
		}
		else if (isInputStream())
		{
			outputStream.write(getBufferBytes(), 0, actualRead);
		}
	}

	public void flush() throws IOException
	{
		super.flush();
		if (isReader())
		{
			outputStreamWriter.flush();
		}
		else if (isInputStream())
		{
			outputStream.flush();
		}
	}

	public void close() throws IOException
	{
		super.close();
		if (isReader())
		{
			if (outputStreamWriter != null)
			{
				outputStreamWriter.close();
			}
		}
		else if (isInputStream())
		{
			if (outputStream != null)
			{
				outputStream.close();
			}
		}
	}
}
