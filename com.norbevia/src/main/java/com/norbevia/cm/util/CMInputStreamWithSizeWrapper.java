/*
 * Adapts any InputStream to the CMInputStreamWithSize type. It reports a length the caller
 * supplies and forwards every other stream call to the wrapped stream.
 */
package com.norbevia.cm.util;

import java.io.IOException;
import java.io.InputStream;

public class CMInputStreamWithSizeWrapper extends CMInputStreamWithSize {
	public CMInputStreamWithSizeWrapper(InputStream is, long size) {
		super(is, size);
		is_ = is;
		size_ = size;
	}

	/**
	 * Returns the size given to the constructor unchanged. It is neither checked against what the
	 * wrapped stream yields nor reduced as bytes are read.
	 */
	@Override public long length() {
		return size_;
	}

	@Override public int read() throws IOException {
		return is_.read();
	}
	
	@Override public int read(byte[] buffer) throws IOException {
		return is_.read(buffer);
	}

	@Override public int read(byte[] buffer, int offset, int length) throws IOException {
		return is_.read(buffer, offset, length);
	}

	@Override public boolean markSupported() {
		return is_.markSupported();
	}

	@Override public void mark(int readLimit) {
		is_.mark(readLimit);
	}

	@Override public void close() throws IOException {
		is_.close();
	}

	@Override public int available() throws IOException {
		return is_.available();
	}

	@Override public void reset() throws IOException {
		is_.reset();
	}

	@Override public long skip(long offset) throws IOException {
		return is_.skip(offset);
	}

	@Override public String toString()
	{
		return is_.toString();
	}

	private InputStream is_;
	private long size_;
}
