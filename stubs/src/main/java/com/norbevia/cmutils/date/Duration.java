/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.date): an ISO 8601 / xsd:duration
 * such as P1Y2M3DT4H5M6S, applied to dates.
 */
package com.norbevia.cmutils.date;

import java.util.Date;

public class Duration
{
	private final javax.xml.datatype.Duration duration;

	/**
	 * @exception NumberFormatException if the value is not a duration
	 */
	public Duration(String value)
	{
		try
		{
			duration = DateUtils.getDatatypeFactory().newDuration(value.trim());
		}
		catch (RuntimeException e)
		{
			NumberFormatException nfe = new NumberFormatException("Bad duration: " + value);
			nfe.initCause(e);
			throw nfe;
		}
	}

	/**
	 * A new date the duration after the given one.
	 */
	public Date addTo(Date date)
	{
		Date result = new Date(date.getTime());
		duration.addTo(result);
		return result;
	}

	/**
	 * A new date the duration before the given one.
	 */
	public Date subtractFrom(Date date)
	{
		Date result = new Date(date.getTime());
		duration.negate().addTo(result);
		return result;
	}
}
