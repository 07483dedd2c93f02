package com.norbevia.cm.repositoryPluginAPI;

import java.io.InputStream;

/**
 * A reference implementation of {@link IInputStreamPropertyValue} that can wrap any other
 * {@link InputStream} object.
 * 
 */
public class InputStreamPropertyValue implements IInputStreamPropertyValue {
	protected InputStream stream;
	
	/**
	 * The stream is held as given, and null is accepted. Whoever supplied the stream still decides
	 * when it is closed.
	 */
	public InputStreamPropertyValue(InputStream inputStream) {
		setInputStream(inputStream);
	}
	
	protected void setInputStream(InputStream inputStream) {
		this.stream = inputStream;
	}
	
	/**
	 * @return
	 *   The input stream associated with this property value.
	 */
	public InputStream getStream() {
		return this.stream;
	}
}
