package com.norbevia.cm.dbstore;

import java.util.StringTokenizer;

/**
 * This class is responsible for handling locales
 * for the db store.
 */
public class CMDbStoreLanguage
{
    /**
     * Create a new locale instance
     * @param id The [ prefixed ] id of this locale
     * @param codes The  a comma separated list of codes to refer to this locale using
     */
    public CMDbStoreLanguage(int id, String codes)
    {
        id_ = id;
        // Null or blank codes are rejected because toString relies on at least one code existing.
        if (codes == null || codes.trim().length() == 0)
            throw new java.lang.IllegalStateException("Invalid argument");
        StringTokenizer toker = new StringTokenizer(codes, ",");
        codes_ = new String[toker.countTokens()];
        int codeCount = 0;

        while (toker.hasMoreTokens())
            codes_[codeCount++] = toker.nextToken().toLowerCase();
    }

    /**
     * Compare two languages for equality.
     * @param lhs an object to compare with - this can be either a String or an CMDbStoreLanguage instance
     * @return true if the objects are equal
     */
    public boolean equals(Object lhs)
    {
        if (this == lhs)
            return true;

        // A String is accepted as well as another language; a null argument throws
        // NullPointerException here.
        if (lhs.getClass() != String.class && getClass() != lhs.getClass())
            return false;

        if (lhs.getClass() == String.class)
        {
            // Matches if the string equals any of the codes, e.g. codes "en,en-us" match "EN-US".
            String lcs = lhs.toString().toLowerCase();
            int codeCount = codes_.length;

            for (int codeIdx = 0; codeIdx != codeCount; ++codeIdx)
                if (codes_[codeIdx].equals(lcs))
                    return true;

            return false;
        }
        else
            return id_ == ((CMDbStoreLanguage) lhs).id_;
    }

    /**
     * Get the first of the language codes as the string version.
     * @return the first of the language codes
     */
    public String toString()
    {
        return codes_[0];
    }

    /**
     * Get the prefixed id for this language
     * @return the prefixed id for this language
     */
    public int getID()
    {
        return id_;
    }

    private int id_;
    private String[] codes_;

}
