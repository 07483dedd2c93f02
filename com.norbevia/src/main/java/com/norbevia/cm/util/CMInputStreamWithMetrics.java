/*
 * Times each read on the wrapped stream with the supplied PerfTimer, starting it before the call
 * and stopping it in a finally block so the timer stops even when the read throws.
 */
package com.norbevia.cm.util;

import com.norbevia.perfMonitor.PerfTimer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CMInputStreamWithMetrics extends FilterInputStream
{
	PerfTimer timer_;

	public CMInputStreamWithMetrics(InputStream in, PerfTimer t)
	{
		super(in);
		timer_ = t;
	}

	public int read() throws java.io.IOException
	{
		timer_.start();
		try
		{
			return in.read();
		}
		finally
		{
			timer_.stop();
		}
	}

	public int read(byte[] buf, int start, int len) throws java.io.IOException
	{
		timer_.start();
		try
		{
			return in.read(buf, start, len);
		}
		finally
		{
			timer_.stop();
		}
	}

	public int read(byte[] buf) throws java.io.IOException
	{
		timer_.start();
		try
		{
			// Calls the wrapped stream directly, not the inherited overload that forwards to the
			// three-argument read, so the timer is started only once per call.
			return in.read(buf);
		}
		finally
		{
			timer_.stop();
		}
	}
}
