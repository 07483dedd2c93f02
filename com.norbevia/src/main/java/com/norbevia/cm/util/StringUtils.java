package com.norbevia.cm.util;

public class StringUtils {

    /**
     * Utility class should have private constructor.
     */
    private StringUtils() {}

    /**
     * Appends a quoted string to the StringBuffer passed.
     * 
     * @param sDest The object to receive the output.
     * @param sSrc The string to quote.
     * @param quoteChar The character to use to quote the string. If char
     *            quoteChar = 0, then the quoting method will choose which
     *            should be used: a single quote, unless the string contains a
     *            single quote before any double quote, in which case a double
     *            quote. Any quote characters of the chosen kind that are
     *            internal to the string will be doubled. If the quoteChar
     *            value is specified then the quoted string will have the quote
     *            character surrounding the string regardless of the contents
     *            of the string.
     * @return A reference to sDest.
     */
    public static StringBuffer strAppendQuoted(StringBuffer sDest,
            String sSrc, char quoteChar) {
        int iidxSingleQuote = sSrc.indexOf('\'');
        int iidxDoubleQuote = sSrc.indexOf('\"');

        // Zero means pick automatically: single quote by default, double quote if a single quote
        // appears before any double quote, e.g. it's becomes "it's".
        if (quoteChar == 0) {
            /*
             * Determine which quote character to use : If neither a single
             * quote nor a double quote is found, then use a single quote.
             */
            quoteChar = '\'';
            /*
             * If there is a single quote use double quote. If there is a single
             * quote and a double quote then choose whichever is encountered
             * first.
             */
            if (iidxSingleQuote != -1
                    && (iidxDoubleQuote == -1 || iidxSingleQuote <= iidxDoubleQuote)) {
                quoteChar = '\"';
            }
        }
        // Quote must be escaped.
        sDest.append(quoteChar);
        // The quote is regex-escaped with a backslash and each inner occurrence doubled, e.g. a'b
        // quoted with ' gives 'a''b'.
        sDest.append(
                sSrc.replaceAll("\\" + quoteChar, String.valueOf(quoteChar) //$NON-NLS-1$
                        + quoteChar));
        sDest.append(quoteChar);
        return sDest;
    }

    public static final String EMPTY = "";

    /**
     * Replaces the given object with the default string value if the object is
     * null.
     * 
     * @param value the object to convert
     * @param defaultStr the string returned when value is null
     * @return value.toString() or defaultStr
     */
    public static String defaultIfNull(Object value, String defaultStr) {
        // Any non-null object is rendered with toString, not just strings.
        return (value == null) ? defaultStr : value.toString();
    }
}
