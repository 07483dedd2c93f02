package com.norbevia.cm.util;

import com.norbevia.cmutils.date.DateUtils;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public class CMDateUtils extends DateUtils
{
    protected static Calendar staticCalendarForTesting = null;
    protected static Clock clock;

    static {
        clock = new Clock();
    }

    /**
     * Sets this classes version of getCalendarInstance to return the given Calendar.
     *
     * NOTE: Internally this seeds the behaviour of the getClock method with the given Calendar.
     */
    public static void setCalendarInstanceForTesting(Calendar calendar)
    {
        staticCalendarForTesting = calendar;
        if (calendar == null)
        {
            clock = new Clock();
        }
        else
        {
            // The test clock reads the calendar's time each call, so later changes to that
            // calendar are seen.
            clock = new Clock()
            {
                public long getTimeMillis()
                {
                    return staticCalendarForTesting.getTimeInMillis();
                }
            };
        }
    }

    /**
     * Get a Calendar object in time zone UTC.
     *
     * NOTE: This method returns a Calendar object which is under test override control.
     */
    public static Calendar getCalendarInstance()
    {
        // Under test the same shared Calendar instance is returned to every caller, so callers
        // that set its time change it for all.
        Calendar calendar = staticCalendarForTesting;
        if (calendar == null)
        {
            calendar = Calendar.getInstance(DateUtils.getUTCTimeZone());
        }
        return calendar;
    }

    /**
     * This method returns a function which provides the current time in milliseconds.
     *
     * NOTE: The function returned here is written to return either the current system time
     * in milliseconds or is written to return the calendars internal time value in milliseconds
     * depending upon whether setCalendarInstanceForTesting has been called or not.
     */
    public static Clock getClock()
    {
        return clock;
    }

    /**
     * Keeps the milliseconds of the Timestamp, which are held in its nanos field.
     */
    public static String getIsoDate(java.sql.Timestamp date, Calendar calendar)
    {
        calendar.setTime(date);
        // Timestamp.getNanos holds the full fraction of a second; dividing by 1,000,000 gives
        // milliseconds, e.g. 123456789 gives 123.
        calendar.set(Calendar.MILLISECOND,  date.getNanos()/1000000);
        return getIsoDate(calendar);
    }

    public static String getIsoDate(java.util.Date date, Calendar calendar)
    {
        calendar.setTime(date);
        return getIsoDate(calendar);
    }

    /**
     * Get an ISO-formatted date for this time
     */
    public static String getIsoDate()
    {
    	return getIsoDate(getCalendarInstance());
    }

    /**
     * Get an ISO-formatted date for this time
     */
    public static String getIsoDate(java.util.Date date)
    {
        Calendar c = getCalendarInstance();

        return getIsoDate(date, c);
    }

    public static java.util.Date getTime()
    {
        Calendar gmtCalendar = getCalendarInstance();
        return gmtCalendar.getTime();
    }

    /**
     * Converts the given date to a UTC Timestamp.
     *
     * @param date - java.util.Date
     * @param adjustForTimestamp if true, the default time zone's raw offset and daylight savings are
     *        subtracted; otherwise DateUtils.getUTCTime is used.
     * @return Timestamp object
     */
    public static Timestamp getTimestamp (java.util.Date date, boolean adjustForTimestamp) {
        if(adjustForTimestamp) {
            long UTCTime = getUTCTimeAdjustedForTimestamp(date);
            return new Timestamp(UTCTime);
        } else {
            return new Timestamp(getUTCTime(date));
        }
    }

    /**
     * Returns the current clock time as a UTC Timestamp.
     *
     * @param adjustForTimestamp - boolean, true if this is for a timestamp, otherwise false
     * @return timestamp
     */
    public static Timestamp getTimestamp (boolean adjustForTimestamp)
    {
        return getTimestamp(new java.util.Date(clock.getTimeMillis()), adjustForTimestamp);
    }

    public static long getUTCTimeFromTimestamp(Timestamp ts)
    {
        // Only CMLocalTimestamp values are converted from local time; other timestamps already
        // hold UTC milliseconds.
        if (ts instanceof com.norbevia.cm.util.CMLocalTimestamp)
        {
            return getUTCTime(ts);
        }
        else
        {
            return ts.getTime();
        }
    }

    public static long getUTCTime()
    {
        return getUTCTime(CMDateUtils.getTime());
    }

    /**
     * Returns true if the given time is within the first hour of a local daylight savings time transition otherwise returns false.
     * @param ts is the timestamp to be tested.
     * @return true if ts is within the first hour of a daylight savings time transition, otherwise false.
     */
    public static boolean isTimeAroundFirstHourOfDSTTransition(Timestamp ts)
    {
        boolean result = false;
        if (localTimeZoneUsesDST_ && (tzDSTSavings_ > 0))
        {
            long tsTime = ts.getTime();
            // True when one DST interval before ts is standard time but one interval after is
            // daylight time; e.g. with 60 minutes of savings, ts 30 minutes after the change
            // counts.
            if (!localTimeZone_.inDaylightTime(new Date(tsTime - tzDSTSavings_)) && localTimeZone_.inDaylightTime(new Date(tsTime + tzDSTSavings_)))
            {
                result = true;
            }
        }
        return result;
    }

    private static long getUTCTimeAdjustedForTimestamp(Date date) {
        long gmtOffset = defaultTimeZone.getRawOffset();
        long gmtTime = date.getTime() - gmtOffset;
        // The DST check uses the time after the raw offset is removed, so it is done in UTC terms.
        if (defaultTimeZone.inDaylightTime(new Date(gmtTime))) {
            gmtTime = gmtTime - defaultTimeZone.getDSTSavings();
        }
        return gmtTime;
    }

    public static class Clock
    {
        public long getTimeMillis()
        {
            return System.currentTimeMillis();
        }
    }
}
