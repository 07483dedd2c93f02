package com.norbevia.perfMonitor.impl;

import java.io.OutputStream;

/**
 * Creates the output for a format, into a file under a directory or onto a stream.
 */
public class PerfOutputFactory
{
	private PerfOutputFactory()	{	}

	/**
	 * @param sOutputLocation directory the output file is written into
	 */
	public static PerfOutput newOutput(PerfOutputFormatEnum format, String sOutputLocation) throws PerfException
	{
		// Any format other than CSV, null included, gives XML. startRecording rejects unknown
		// names before this point.
		if (format == PerfOutputFormatEnum.OUTPUT_FORMAT_CSV)
			return new PerfOutputCsv(sOutputLocation);
		return new PerfOutputXml(sOutputLocation);
	}

	/**
	 * Same format rule as above, but this form declares no PerfException.
	 */
	public static PerfOutput newOutput(PerfOutputFormatEnum format, OutputStream oStream)
	{
		if (format == PerfOutputFormatEnum.OUTPUT_FORMAT_CSV)
			return new PerfOutputCsv(oStream);
		return new PerfOutputXml(oStream);
	}
}
