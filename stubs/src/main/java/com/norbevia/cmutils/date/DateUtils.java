/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.date): ISO 8601 dates and the
 * UTC times the content store keeps. A "UTC time" is the instant shifted by the local time zone
 * offset, so that a java.sql.Timestamp made from it shows the UTC wall clock time.
 */
package com.norbevia.cmutils.date;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class DateUtils
{
	protected static TimeZone defaultTimeZone = TimeZone.getDefault();
	protected static TimeZone localTimeZone_ = defaultTimeZone;
	protected static boolean localTimeZoneUsesDST_ = localTimeZone_.useDaylightTime();
	protected static long tzDSTSavings_ = localTimeZone_.getDSTSavings();

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	private static DatatypeFactory datatypeFactory;

	public static TimeZone getUTCTimeZone()
	{
		return UTC;
	}

	public static Calendar getGMTCalendar()
	{
		return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * A calendar with the local zone's raw offset and no daylight saving time, so every local
	 * wall clock time maps to one instant.
	 */
	public static Calendar getDSTNeutralCalendar()
	{
		return Calendar.getInstance(new SimpleTimeZone(localTimeZone_.getRawOffset(), "DSTNeutral"));
	}

	public static long getUTCTime()
	{
		return getUTCTime(new Date());
	}

	public static long getUTCTime(Date date)
	{
		long time = date.getTime();
		return time - defaultTimeZone.getOffset(time);
	}

	/**
	 * The calendar's fields as yyyy-MM-ddTHH:mm:ss.SSSZ.
	 */
	public static String getIsoDate(Calendar calendar)
	{
		return String.format("%04d-%02d-%02dT%02d:%02d:%02d.%03dZ", calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND));
	}

	/**
	 * Parses an xsd:dateTime or xsd:date such as 2001-10-26T19:32:52.34+04:00; without a zone the
	 * value is taken as UTC.
	 *
	 * @exception NumberFormatException if the value is not such a date
	 */
	public static Date parse(String value)
	{
		XMLGregorianCalendar xmlCal = parseXML(value);
		if (xmlCal.getXMLSchemaType() != DatatypeConstants.DATETIME
				&& xmlCal.getXMLSchemaType() != DatatypeConstants.DATE)
			throw new NumberFormatException("Not a date: " + value);
		if (xmlCal.getTimezone() == DatatypeConstants.FIELD_UNDEFINED)
			xmlCal.setTimezone(0);
		GregorianCalendar cal = xmlCal.toGregorianCalendar();
		return cal.getTime();
	}

	/**
	 * Canonical form of an xsd:time: in UTC, for example 21:32:52+02:00 gives 19:32:52Z. A time
	 * without a zone keeps no zone.
	 *
	 * @exception NumberFormatException if the value is not such a time
	 */
	public static String normailizeTime(String value)
	{
		XMLGregorianCalendar xmlCal = parseXML(value);
		if (xmlCal.getXMLSchemaType() != DatatypeConstants.TIME)
			throw new NumberFormatException("Not a time: " + value);
		if (xmlCal.getTimezone() != DatatypeConstants.FIELD_UNDEFINED)
			xmlCal = xmlCal.normalize();
		return xmlCal.toXMLFormat();
	}

	private static XMLGregorianCalendar parseXML(String value)
	{
		if (value == null)
			throw new NumberFormatException("null");
		try
		{
			return getDatatypeFactory().newXMLGregorianCalendar(value.trim());
		}
		catch (IllegalArgumentException e)
		{
			NumberFormatException nfe = new NumberFormatException("Bad date or time: " + value);
			nfe.initCause(e);
			throw nfe;
		}
	}

	static synchronized DatatypeFactory getDatatypeFactory()
	{
		if (datatypeFactory == null)
		{
			try
			{
				datatypeFactory = DatatypeFactory.newInstance();
			}
			catch (DatatypeConfigurationException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return datatypeFactory;
	}
}
