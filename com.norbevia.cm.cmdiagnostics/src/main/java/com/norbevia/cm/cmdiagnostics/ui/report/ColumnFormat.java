package com.norbevia.cm.cmdiagnostics.ui.report;

import java.text.DecimalFormat;

/**
 * ColumnFormat turns the raw text of a table cell into the text shown for
 * its column. The available formats can be looked up by name.
 * 
 */
public abstract class ColumnFormat
{

	public static final ColumnFormat FORMAT_RAW = new ColumnFormat("Raw Format")
	{

		public String format(String toFormat)
		{
			return toFormat;
		}
	};

	public static final ColumnFormat FORMAT_TIME = new ColumnFormat("Time Format")
	{

		// the number of nanoseconds is always nine digits long
		private DecimalFormat nanosecondFormat = new DecimalFormat("000000000");
		private DecimalFormat twoDigitFormat = new DecimalFormat("00");
		
		// takes a string of the number of nanoseconds since some arbitrary
		// starting point
		// and formats it as H:MM:SS.nnnnnnnnn
		public String format(String toFormat)
		{
			try
			{
				StringBuffer buffer = new StringBuffer();
				long value = Long.parseLong(toFormat);
				// Example: 3723000000005 ns gives nanoseconds 5 and leaves 3723 seconds, which
				// formats as 1:02:03.000000005.
				int nanoseconds = (int) (value % 1000000000);
				value /= 1000000000;
				int seconds = (int) (value % 60);
				value /= 60;
				int minutes = (int) (value % 60);
				value /= 60;
				// Hours are not wrapped at 24, so the first field can grow past two digits.
				int hours = (int) (value);
				
				buffer.append(hours).append(":");
				buffer.append(twoDigitFormat.format(minutes)).append(":");
				buffer.append(twoDigitFormat.format(seconds)).append(".");
				buffer.append(nanosecondFormat.format(nanoseconds));
				return buffer.toString();
			}
			catch (NumberFormatException e)
			{
				// not a number, so show it unchanged
				return toFormat;
			}
		}
	};

	/**
	 * Order here sets the order of names in the format combo and the index each format is selected
	 * by.
	 */
	public static final ColumnFormat[] FORMATS = { FORMAT_RAW, FORMAT_TIME };

	/**
	 * Returns null when no format carries the given name, so callers must handle a missing format.
	 */
	public static ColumnFormat getColumnFormat(String formatName)
	{
		for (ColumnFormat format : FORMATS)
		{
			if (format.getFormatName().equals(formatName))
			{
				return format;
			}
		}
		return null;
	}
	
	private final String formatName;

	/**
	 * Private, so the constants above are the only instances and formats can be compared by
	 * identity.
	 */
	private ColumnFormat(String formatName)
	{
		this.formatName = formatName;
	}

	public String getFormatName()
	{
		return formatName;
	}

	public abstract String format(String toFormat);

	public String toString()
	{
		return getFormatName();
	}
}
