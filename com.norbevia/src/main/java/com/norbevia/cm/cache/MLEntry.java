package com.norbevia.cm.cache;

import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;

/**
 * MLEntry - "Multi-locale" entry.  Represents a name in a particular locale.
 * 
 * An {@link MLEntry} may be one of two subclasses: {@link MLEntryStringValue},
 * or {@link MLEntryTimestampValue}.  {@link MLEntryTimestampValue} is used for
 * values generated according to this grammar:
 * <p>
 * <pre>
 * [12]\d{3}-[01]\d-[0-3]\d[tT][0-2]\d:[0-5]\d:[0-6]\d.\d{3}[zZ]\.\d+
 * year-month-dayThour:minute:second.millisecondsUTC.uniquevalue 
 * </pre>
 *
 */
public abstract class MLEntry
{
    //
    // Symbol table to track all unique values used by MLValues
    //
    private static ISymbolTable defaultSymbolTable = new InternedStrings();

    /**
     * Empties the shared table that interns string values for every MLEntryStringValue created
     * afterwards.
     */
    protected static void clearSymbolTable()
    {
        defaultSymbolTable.clear();
    }
    //
    // Method to create a new MLEntry
    //
    public static MLEntry createMLEntry(final String stringValue, final int codedLocale)
    {
        return createMLEntry(defaultSymbolTable, stringValue, codedLocale);
    }
    
    /**
     * The cheap disqualify test runs first, so a full parse is attempted only for strings that
     * could be timestamps. A parse failure falls back to an interned string entry.
     */
    private static MLEntry createMLEntry(ISymbolTable symbolTable, final String stringValue, final int codedLocale)
    {
        MLEntry retval;
        
        if (MLEntryTimestampValue.disqualify(stringValue))
        {
            // for sure it's not an MLEntryTimestampValue.
            final String value= symbolTable.allocate(stringValue);
            retval= new MLEntryStringValue(value, codedLocale);
        }
        else
        {
            // might not be an MLEntryTimestampValue, come back with exception if not.
            try
            {
                retval= new MLEntryTimestampValue(stringValue, codedLocale);
            }
            catch (IllegalArgumentException e)
            {
                // illegal argument exception means it was not an MLEntryTimestampValue
                final String value= symbolTable.allocate(stringValue);
                retval= new MLEntryStringValue(value, codedLocale);
            }
        }
        return retval;
    }

    //
    // Static locale helpers.
    //
    public static int getLocale(final int codedLocale)
    {
        // The low bit is masked off, so codes that differ only in bit 0 count as the same locale.
        return 0xFFFE & codedLocale;
    }

    static int getMappedLocale(final int codedLocale)
    {
        // The mapped locale is kept in the upper 16 bits of the coded locale.
        return getLocale(codedLocale >> 16);
    }

    static boolean isDefault(final int codedLocale)
    {
        return CMDbStoreStringLocales.isDefaultLocale(codedLocale);
    }

    final static private int LOCALE_MASK= 0xFFFE; // name_locale & MASK
    protected int localeCode;
    private MLEntry next;

    protected MLEntry(final int codedLocale)
    {
        localeCode= codedLocale;
    }
    
    public int getLocaleCode()
    {
        return localeCode;
    }

    int getLocale()
    {
        return getLocale(localeCode);
    }

    int getMappedLocale()
    {
        return getMappedLocale(localeCode);
    }

    boolean isDefault()
    {
        return isDefault(localeCode);
    }

    boolean matchesLocale(final int codedLocale)
    {
        return getLocale(codedLocale) == getLocale();
    }

    abstract public String getValue();

    abstract boolean compareValue(final String valueToCompare);

    abstract boolean compareEntry(final MLEntry compare);
    
    MLEntry getNext()
    {
        return next;
    }

    void setNext(final MLEntry entry)
    {
        next= entry;
    }
    
    /**
     * Timestamp entries always sort after string entries. Entries of the same kind are compared by
     * their own comparison method.
     */
    public int compareTo(MLEntry me)
    {
        final int retval;
        
        if (this instanceof MLEntryTimestampValue)
        {
            if (me instanceof MLEntryTimestampValue)
            {
                final MLEntryTimestampValue left= (MLEntryTimestampValue) this;
                final MLEntryTimestampValue right= (MLEntryTimestampValue) me;
                
                retval= left.comparison(right);
            }
            else
            {
                // any timestamp based MLEntry sorts after any string
                // based MLEntry, so 'this' is greater than 'me'.
                retval= 1;
            }
        }
        else if (me instanceof MLEntryTimestampValue)
        {
            // me is greater than this
            retval= -1;
        }
        else
        {
            // neither are timestamp based MLEntries
            final MLEntryStringValue left= (MLEntryStringValue) this;
            final MLEntryStringValue right= (MLEntryStringValue) me;
            
            retval= left.comparison(right);
        }

        return retval;
    }
}
