package com.norbevia.cm.cache;

import com.norbevia.cmutils.date.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 * MLEntry - "Multi-locale" entry.  Represents a name in a particular locale.
 * 
 * An MLEntryTimestampValue is a Multi-Locale entry that takes markers in the
 * form of a timestamp to resolve conflicts in a multi-locale name table.
 *
 */
public class MLEntryTimestampValue extends MLEntry
{
    private long timestampValue;
    /**
     * A uniqueValue of -1 means there is no unique suffix, and getValue then omits the ".N" part.
     */
    private int uniqueValue= -1;

    //
    // Per-thread date format, since SimpleDateFormat is not thread safe
    //
    private static ThreadLocal<DateFormat> dateFormatThreadLocal =  new ThreadLocal<DateFormat>()
        {
            @Override
            public DateFormat initialValue()
            {
                // First one for this thread - build one.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); //$NON-NLS-1$
                df.setTimeZone(DateUtils.getUTCTimeZone());
                df.setLenient( false );     // fail rather than accept malformed input
                return df;
            }
        };        
    
    public static void resetThreadLocalData()
    {
        dateFormatThreadLocal.remove(); // the next access on this thread builds a new one
    }
    
    private DateFormat getDateFormat()
    {
        return dateFormatThreadLocal.get();
    }

    //
    // Constructors
    //
    MLEntryTimestampValue(final String timestampedString, final int codedLocale)
    {
        super(codedLocale);
        setValue(timestampedString);
    }

    public MLEntryTimestampValue(final Date initDate)
    {
        this(initDate, -1, 0);
    }

    public MLEntryTimestampValue(final long initTimestamp)
    {
        this(initTimestamp, -1, 0);
    }

    public MLEntryTimestampValue(final Date initDate, final int codedLocale)
    {
        this(initDate.getTime(), -1, codedLocale);
    }

    MLEntryTimestampValue(final Date initDate, final int uniqueValue, final int codedLocale)
    {
        this(initDate.getTime(), uniqueValue, codedLocale);
    }
    
    MLEntryTimestampValue(final MLEntryTimestampValue initDate)
    {
        this(initDate.timestampValue, initDate.uniqueValue, initDate.localeCode);
    }
    
    MLEntryTimestampValue(final long initTimestamp, final int uniqueValue, final int codedLocale)
    {
        super(codedLocale);
        this.timestampValue= initTimestamp;
        this.uniqueValue= uniqueValue;
    }

    //
    // Parsers
    //
    private void parseTimestampPortion(final String mlTimestamp, final String timestampPortion) throws IllegalArgumentException
    {
        try
        {
            final Date date= getDateFormat().parse(timestampPortion);
            timestampValue= date.getTime();
        }
        catch (ParseException e)
        {
            raiseIllegalArgumentException(mlTimestamp, "timestamp", e); //$NON-NLS-1$
        }
    }
    
    private void parseUniquePortion(final String mlTimestamp, final String uniqueValueString) throws IllegalArgumentException
    {
        // unique string is everything after the separator following the timestamp
        try
        {
            uniqueValue= Integer.parseInt(uniqueValueString);
        }
        catch(NumberFormatException ne)
        {
            raiseIllegalArgumentException(mlTimestamp, uniqueValueString, ne);
        }
    
    }

    //
    // Getter - converts the timestamp values into the multi-locale string value.
    //  
    @Override
    public String getValue()
    {
        // The value is formatted in UTC with millisecond precision, then ".N" is appended when
        // uniqueValue is non-negative. For example, 0 ms with unique value 5 gives
        // 1970-01-01T00:00:00.000Z.5.
        String name = getDateFormat().format(new Date(timestampValue));
        if (0 <= uniqueValue)
            name += "."+String.valueOf(uniqueValue); //$NON-NLS-1$

        return name;
    }
    
    @Override
    public String toString()
    {
        return getValue();
    }
    
    public long getTimestampValue()
    {
        return timestampValue;
    }

    /**
     * The fixed part is 24 characters. Anything longer must have its unique number start at index
     * 25, and the character at index 24 is skipped without being checked. Shorter input is
     * rejected.
     */
    private void setValue(String mlTimestamp) throws IllegalArgumentException
    {
        final int fixedPortionLength= "YYYY-MM-DDTHH:MM:ss.sssZ".length(); //$NON-NLS-1$
        if (fixedPortionLength > mlTimestamp.length())
        {
            throw new IllegalArgumentException("The timestamp-based name '"+mlTimestamp+"' is invalid."); //$NON-NLS-1$ //$NON-NLS-2$
        }
         
        final int expectedUniquePortionStart= fixedPortionLength+1;
        if (fixedPortionLength < mlTimestamp.length())
        {  // if this is greater, a period should fall in the right place
            parseUniquePortion(mlTimestamp, mlTimestamp.substring(expectedUniquePortionStart));
        }
        else
        {
            uniqueValue= -1;
        }
        parseTimestampPortion(mlTimestamp, mlTimestamp.substring(0, fixedPortionLength));
    }
    
    private void raiseIllegalArgumentException(String mlTimestamp, String badToken, Exception details) throws IllegalArgumentException
    {
        String msg="The "+badToken+" portion of the timestamp-based name '"+mlTimestamp+"' could not be parsed."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        IllegalArgumentException e= new IllegalArgumentException (msg);
        e.initCause(details);
        throw e;
    }

    @Override
    boolean compareValue(final String valueToCompare)
    {
        if (null == valueToCompare)
            return false;
        
        // A well-formed value is compared against its formatted form ignoring case. Any other
        // string never matches.
        final String regex= "[12]\\d{3}?-[01]\\d-[0-3]\\d[tT][0-2]\\d:[0-5]\\d:[0-6]\\d.\\d{3}?[zZ](\\.\\d+)?"; //$NON-NLS-1$
        if (valueToCompare.matches(regex))
        {
            return valueToCompare.equalsIgnoreCase(getValue());
        }

        return false;
    }

    @Override
    public boolean compareEntry(final MLEntry compare)
    {
        // Unlike the string version, this throws on a null argument.
        if (compare.getClass() != this.getClass())
            return false;
        final MLEntryTimestampValue left= this;
        final MLEntryTimestampValue right= (MLEntryTimestampValue) compare;
        return (left.timestampValue == right.timestampValue && left.uniqueValue == right.uniqueValue);
    }

    public int comparison(final MLEntryTimestampValue compare)
    {
        final int retval;
        
        if (compare == null)
        {
            retval= 1;
        }
        else if (this.timestampValue == compare.timestampValue)
        {
            // Timestamps that are equal are ordered by unique value, with -1 sorting before 0.
            retval= this.uniqueValue - compare.uniqueValue;
        }
        else
        {
            long diff= this.timestampValue - compare.timestampValue;
            // The long difference is reduced to a sign so it cannot overflow an int.
            retval = (diff < 0) ? -1 : 1;
        }
        return retval;
    }
    
    public void advanceTime(long milliseconds)
    {
        this.timestampValue+= milliseconds;
    }

    public void incrementUniqueValue()
    {
        uniqueValue++;
    }
    
    public void setTimestamp(MLEntryTimestampValue updatedTimestamp)
    {
        this.timestampValue= updatedTimestamp.timestampValue;
        this.uniqueValue= updatedTimestamp.uniqueValue;
    }
    
    //
    // Quickly disqualify strings that cannot be MLEntryTimestampValues
    //
    public static boolean disqualify(final String value)
    {
        // shorter than the fixed timestamp portion
        if (24 > value.length())
            return true;
    
        // a timestamp always starts with a digit; the full check is in the constructor
        return !Character.isDigit(value.charAt(0));
    }

    public int getUniqueValue()
    {
        return uniqueValue;
    }
}
