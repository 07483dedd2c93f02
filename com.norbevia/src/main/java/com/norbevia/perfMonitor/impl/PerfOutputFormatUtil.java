package com.norbevia.perfMonitor.impl;

import java.util.Locale;

/**
 * Formats the numbers of the perf output. No grouping separators are used, since a comma would
 * split a CSV column, and decimals always use a point.
 */
public class PerfOutputFormatUtil
{
	private PerfOutputFormatUtil()	{	}

	/**
	 * Plain digits with a leading minus and no grouping, so -1234000 gives "-1234000".
	 */
	public static String formatNumber(long n)	{	return Long.toString(n);	}

	/**
	 * Two decimals, for example 2.5 gives "2.50".
	 */
	public static String formatNumber(double d)	{	return String.format(Locale.ROOT, "%.2f", d);	}
}
