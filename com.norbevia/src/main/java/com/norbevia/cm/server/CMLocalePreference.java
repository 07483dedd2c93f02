package com.norbevia.cm.server;

import com.norbevia.cm.util.CMLocaleUtils;

import java.util.Locale;

public class CMLocalePreference
{
    public CMLocalePreference( String localeStr )
    {
        // Both the parsed Locale and the raw string are kept, so toString returns the input
        // unchanged.
        locale_ = CMLocaleUtils.parseLocale( localeStr );
        localeStr_ = localeStr;
    }

    /**
     * Returns a Java Locale
     */
    public Locale toLocale()
    {
        return locale_;
    }

    /**
     * Returns the String that created this object
     */
    public String toString()
    {
        return localeStr_;
    }

    private Locale locale_;
    private String localeStr_;
}
