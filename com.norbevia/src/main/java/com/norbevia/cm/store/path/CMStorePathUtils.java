/*
 * Converts a space-separated list of output format names into the FORMAT property's integer enum
 * IDs, keeping the input order.
 */
package com.norbevia.cm.store.path;

import com.norbevia.cm.dbstore.CMDbProperty;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;

import java.util.StringTokenizer;

public class CMStorePathUtils
{
    public static int[] parseSpaceDelimitedFormats(String outputformats)
                                                           throws CMStoreParseException
    {
        CMDbProperty propFormat = (CMDbProperty)CMProperty.FORMAT;
        StringTokenizer tokenizer = new StringTokenizer(outputformats, " ", false);
        // Runs of spaces yield no empty tokens, so "a  b" gives an array of length 2, and a blank
        // string gives an empty array.
        int[] parsedFormats = new int[tokenizer.countTokens()];
        int i = 0;
        while (tokenizer.hasMoreTokens())
        {
            String formatToken = tokenizer.nextToken();
            // An unknown name maps to -1, which aborts the whole parse and puts that token in the
            // error.
            parsedFormats[i] = propFormat.getEnumID(formatToken);
            if (parsedFormats[i] == -1)
            {
                throw new CMStoreParseException("cmBadOutputFormat",
                                                new CMException.Parm("Format", formatToken));
            }
            i++;
        }
        return parsedFormats;
    }
}
