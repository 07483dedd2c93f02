package com.norbevia.cm.util;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Associates a length with an InputStream 
 */
public class CMInputStreamWithSize extends FilterInputStream
{
	private long size_ = 0;

	public CMInputStreamWithSize(InputStream stream, long span)
	{
       super(stream);
       // The size is only recorded as given and is never checked against the bytes actually
       // available.
       size_ = span;
	}

	/**
	 * For subclasses that supply their own data and override the reading methods.
	 */
	protected CMInputStreamWithSize()
	{
		super(null);
	}

	public long length()
	{
		return size_;
	}

	public InputStream stream()
	{
		return in;
	}
}
