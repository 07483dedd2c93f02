/*
 * Converts a date-time string such as 2001-10-26T19:32:52.34+04:00 into a java.util.Date expressed
 * in GMT. The static parse gives the text to a fresh instance, whose parse first reads the
 * fixed-position date and time fields, then optional fractional seconds, checks the time ranges
 * and fills a GMT calendar. Last, it reads the zone suffix to shift the result. The fields and the
 * position cursor are shared state: parseMillis leaves position just past the fraction, where
 * getTimeZoneMillisecondOffset expects the zone. Each malformed input ends in a
 * NumberFormatException that carries the whole text.
 */
package com.norbevia.cm.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

// Input data should be in following format :
// 2001-10-26T19:32:52.34Z
// 2001-10-26T19:32:52.34+04:00
// The following string doesn't round trip:
// 2001-10-26T19:32:52.3456Z
// "Z" time zone 4 digit millisecond.
public class CMDateTimeParser 
{
    /**
     * Parses "xxxx-xx-xxTxx:xx:xx*"
     */
    // -- static attributes
    public static final int MINIMUM_DATETIME_LENGTH = 19;
    /**
     * A fraction or zone suffix starts right after the 19-character "yyyy-MM-ddTHH:mm:ss" part.
     */
    public static final int MILLISECOND_START_INDEX = 19;
    public static final TimeZone GMT_ZERO = TimeZone.getTimeZone("GMT-0");

    public static Date parse(final String source_string) {
        return new CMDateTimeParser(source_string.toCharArray()).parse();
    }

    // -- non-static attributes.
    private Calendar working;
    /**
     * After parseMillis this marks where the zone suffix begins.
     */
    private int position = 0;
    private char[] sequence;

    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    private int millisecond;

    // -- constructors
    public CMDateTimeParser(char sequence[]) {
        this.sequence = sequence;
        // create a calendar in gmt
        working = Calendar.getInstance(GMT_ZERO);
    }

    // -- actual work happens here.....
    public Date parse() {
        // Shorter input would make the fixed-index reads in parseDate run past the array end.
        if (sequence.length < MINIMUM_DATETIME_LENGTH)
            throwTheException();

        parseDate();
        parseMillis();

        validateDateTimeValues();

        // set all value of the calendar to zero, then apply the parsed fields.
        working.clear();
        // In the calendar's default lenient mode an hour of 24, which validation lets through only
        // with zero minutes, seconds and millis, rolls over to midnight of the next day.
        working.set(year, month, day, hour, minute, second);
        working.set(Calendar.MILLISECOND, millisecond);
        // shift by the time zone offset to get gmt.
        int timezoneOffsetMilliseconds = getTimeZoneMillisecondOffset();
        // Adding the offset turns local time into GMT: 19:32+04:00 gives an offset of minus four
        // hours, so the result is 15:32 GMT.
        working.add(Calendar.MILLISECOND, timezoneOffsetMilliseconds);

        return working.getTime();
    }

    // parses "xxxx-xx-xxTxx:xx:xx"
    private void parseDate() {
        this.year = parseInt(sequence, 0, 4);
        assertEquals('-', sequence[4]);

        // Calendar months are zero-based, so "10" becomes 9.
        this.month = parseInt(sequence, 5, 7) - 1;
        assertEquals('-', sequence[7]);

        this.day = parseInt(sequence, 8, 10);
        assertEquals('T', sequence[10]);

        this.hour = parseInt(sequence, 11, 13);
        assertEquals(':', sequence[13]);

        this.minute = parseInt(sequence, 14, 16);
        assertEquals(':', sequence[16]);

        this.second = parseInt(sequence, 17, 19);
    }

    private void parseMillis() {

        this.position = MILLISECOND_START_INDEX;

        if (sequence.length == position) {
            this.position = sequence.length;
            return;
        }

        if (sequence[position] != '.') {
            return;
        }

        // read millis, up to 3 digits
        int start = ++position;
        // Every fraction digit is consumed, so the zone parse starts after all of them even when
        // only three are used.
        while (position < sequence.length && sequence[position] <= '9' && sequence[position] >= '0') {
            position++;
        }

        // A '.' with no digits after it is rejected.
        if (start == position)
            throwTheException();

        // Digits past the third are dropped, so ".3456" yields 345.
        int length = position - start;
        if (length > 3)
            length = 3;

        this.millisecond = parseInt(sequence, start, start + length);

        // Scales the fraction to milliseconds: ".34" reads 34 and becomes 340, and ".3" becomes
        // 300.
        if (length == 1) {
            this.millisecond *= 100;
        } else if (length == 2) {
            this.millisecond *= 10;
        }
    }

    // returns gmt offset in milliseconds
    private int getTimeZoneMillisecondOffset() {

        if (position == sequence.length) {
            // no time zone specified. default to GMT zero.
            return 0;
        }

        char c = sequence[position];
        position++;
        if (c == 'Z') {
            if (position != sequence.length) {
                throwTheException();
            }
            return 0;
        } else if (c != '-' && c != '+') {
            throwTheException();
        }
        // After the sign exactly "hh:mm" must remain, with nothing trailing.
        if (sequence.length != position + 5) {
            throwTheException();
        }

        // parse "hh:mm" for the time zone
        int hours = parseInt(sequence, position, position + 2);
        assertEquals(':', sequence[position + 2]);
        int minutes = parseInt(sequence, position + 3, position + 5);

        validateTimeZoneValues(hours, minutes);

        int offset = computeMilliseconds(hours, minutes);
        // A '+' zone is ahead of GMT, so its offset is subtracted; a '-' zone's offset is added.
        if (c == '+') {
            offset = -offset;
        }
        return offset;
    }

    private void throwTheException() {
        throw new NumberFormatException("Invalid dateTime:" + new String(sequence));
    }

    private void validateTimeZoneValues(int hours, int minutes) {
        // validate timezone values
        if (hours < 0 || hours > 14 || minutes < 0 || minutes > 59 || (hours == 14 && minutes != 0)) {
            throwTheException();
        }
    }

    private void validateDateTimeValues() {
        // Validate date time values
        boolean timeValues = true;
        // Hour 24 passes only as exactly 24:00:00 with no fraction; negative values can't occur
        // because getIntVal rejects any non-digit.
        if (hour <= 24 && minute <= 59 && second <= 59) {
            if (hour == 24) {
                if ((minute != 0) || (second != 0) || (millisecond != 0))
                    timeValues = false;
            }
        } else {
            timeValues = false;
        }
        if (!timeValues)
            throwTheException();
    }

    private void assertEquals(char expected, char actual) {
        if (expected != actual)
            throwTheException();
    }

    private static int computeMilliseconds(int hours, int minutes) {
        // For example, 04:30 gives (240 + 30) * 60 * 1000 = 16,200,000 ms.
        return ((hours * 60) + minutes) * 60 * 1000;
    }

    protected int parseInt(char[] chars, int start, int end) {
        int total = 0;
        for (int i = start; i < end; i++) {
            // Accumulates base-10 digits left to right: "26" gives 2 * 10 + 6 = 26.
            total = total * 10 + getIntVal(chars[i]);
        }
        return total;
    }

    protected int getIntVal(char c) {
        int v = c - '0';
        // Any non-digit, including a sign, throws.
        if (v < 0 || v > 9) {
            throwTheException();
        }
        return v;
    }
}
