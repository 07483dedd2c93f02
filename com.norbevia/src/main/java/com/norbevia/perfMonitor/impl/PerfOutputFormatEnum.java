package com.norbevia.perfMonitor.impl;

/**
 * Output formats; the name of each ("csv", "xml") is what a PerfConfig request gives as format.
 */
public enum PerfOutputFormatEnum
{
	OUTPUT_FORMAT_CSV("csv"),
	OUTPUT_FORMAT_XML("xml");

	private final String sName;

	private PerfOutputFormatEnum(String sName)	{	this.sName = sName;	}

	/**
	 * getOutputFormat compares these names ignoring case, so "CSV" is accepted too.
	 */
	public String toString()	{	return sName;	}
}
