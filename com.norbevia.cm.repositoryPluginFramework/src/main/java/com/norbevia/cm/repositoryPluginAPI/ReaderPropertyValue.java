package com.norbevia.cm.repositoryPluginAPI;

import java.io.Reader;

/**
 * A reference implementation of {@link IReaderPropertyValue} that can wrap any other
 * {@link Reader} object.
 * 
 *
 */
public class ReaderPropertyValue implements IReaderPropertyValue {
	protected Reader reader;
	
	/**
	 * The reader is held as given, and null is accepted. Closing it is left to whoever owns the
	 * reader.
	 */
	public ReaderPropertyValue(Reader reader) {
		setReader(reader);
	}
	
	protected void setReader(Reader reader) {
		this.reader = reader;
	}
	
	/**
	 * @return
	 *   The reader associated with this property value.
	 */
	public Reader getReader() {
		return this.reader;
	}
}
