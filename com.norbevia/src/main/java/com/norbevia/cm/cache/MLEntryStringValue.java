/*
 * A locale-tagged name that holds a plain string and is checked case-insensitively, while its
 * ordering is case-sensitive. The constructor rejects null, so value is set for every instance.
 */
package com.norbevia.cm.cache;

import com.norbevia.cm.constants.CMError;

/**
 *
 * MLEntry - "Multi-locale" entry.  Represents a name in a particular locale.
 * 
 * An MLEntryStringValue is a Multi-Locale entry holding a plain string value.
 *
 */
public class MLEntryStringValue extends MLEntry
{
    private String value;

    MLEntryStringValue(final String stringValue, final int codedLocale)
    {
        super(codedLocale);
        if (null == stringValue)
        {
            // fail if value has not been assigned
            throw new RuntimeException(CMError.getMessage ("cmCacheNullValueForMLEntry", null, null)); //$NON-NLS-1$
        }
        value= stringValue;
    }

    @Override
    public String getValue()
    {
        return value;
    }

    /**
     * Returns false for null. Otherwise the match ignores case, so "Report" matches "REPORT".
     */
    @Override
    boolean compareValue(final String valueToCompare)
    {
        if (null == valueToCompare)
            return false;
        else
            return valueToCompare.equalsIgnoreCase(value);
    }

    /**
     * Equal only when the classes match exactly and the strings are equal ignoring case; the
     * locale code is not compared.
     */
    @Override
    public boolean compareEntry(final MLEntry compare)
    {
        if (this == compare)
            return true;
        if (compare == null)
            return false;
        if (getClass() != compare.getClass())
            return false;
        final MLEntryStringValue other= (MLEntryStringValue) compare;
        if (value == null)
        {
            if (other.value != null)
                return false;
        }
        else if (!value.equalsIgnoreCase(other.value))
            return false;
        return true;
    }

    /**
     * A null argument sorts before this entry (result 1). Otherwise the order comes from
     * String.compareTo and is case-sensitive, unlike compareValue and compareEntry, so "a" and "A"
     * match there but do not compare as 0 here.
     */
    public int comparison(final MLEntryStringValue compare)
    {
        final int retval;
        
        if (compare == null)
        {
            retval= 1;
        }
        else
        {
            retval= value.compareTo(compare.value);
        }

        return retval;
    }

    @Override
    public String toString()
    {
        return value;
    }


}
