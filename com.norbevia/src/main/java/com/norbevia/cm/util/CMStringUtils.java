package com.norbevia.cm.util;

import com.norbevia.cm.indications.CMIndications;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Contains string manipulation routines
 */
public class CMStringUtils
{
    // the string used for line termination
    public static final String sEOL = "\r\n";

    // String for getTabs
    public static final String sManyTabs = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";

    /**
     * get a string composed of nTabs tab characters
     * 
     * @param nTabs number of tabs, capped at the length of sManyTabs
     * @return
     */
    public static String getTabs(int nTabs)
    {
        // Zero and negative counts both yield the empty string, and counts above 19 are capped at
        // the length of sManyTabs, so substring never goes out of range.
        if (nTabs <= 0)
            return "";
        int k = sManyTabs.length();
        if (nTabs > k)
            nTabs = k;
        return sManyTabs.substring(0, nTabs);
    }

    /**
     * get the UTF8 bytes of a string
     * 
     * @param s String to convert
     * @return byte array containing UTF8-encoded representation of s
     */
    public static byte[] getUTF8BytesFromString(String s)
    {
        // Returns null both for null input and when the encoding lookup fails, so callers must
        // handle null either way.
        byte[] baRet = null;
        if (s != null)
        {
            try
            {
                baRet = s.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException ex)
            {
                CMIndications.logException(ex);
                // fall through and return null
            }
        }

        return baRet;
    }

    /**
     * Replaces the first "{sToSub}" in sTarget; if nothing changed, appends "; name=value"
     * instead. With "a" and sub "x" to "1" the result is "a; x=1". A null replacement is written
     * as the text "null" here but as empty text by subBraceString.
     */
    public static String subBraceStringAdd(String sTarget, String sToSub,
            String sToReplace)
    {
        String str = subBraceString(sTarget, sToSub, sToReplace);
        // A placeholder whose replacement equals itself also leaves the string unchanged, so it
        // still gets the appended pair. A null sTarget makes subBraceString return null and this
        // call throws.
        if (str.equals(sTarget) && (sToSub != null))
        {
            StringBuffer strBuf = new StringBuffer(sTarget);
            strBuf.append("; ");
            strBuf.append(sToSub);
            strBuf.append("=");
            if (sToReplace == null)
                strBuf.append("null");
            else
                strBuf.append(sToReplace);
            str = strBuf.toString();
        }

        return str;
    }

    /**
     * Only the first occurrence of the braced placeholder is replaced. A null sToSub looks for the
     * literal text "{null}".
     */
    public static String subBraceString(String sTarget, String sToSub,
            String sToReplace)
    {
        if (sTarget == null)
        {
            return null;
        }

        String strRep = new String("{" + sToSub + "}");
        int startPos = sTarget.indexOf(strRep);
        if (startPos < 0)
        {
            return sTarget;
        }
        int endPos = startPos + strRep.length();
        // strRep is at least two characters long, so this guard cannot trigger.
        if (endPos <= startPos)
        {
            return sTarget;
        }
        if (sToReplace == null)
            sToReplace = "";

        StringBuffer strBuf = new StringBuffer(sTarget);
        strBuf.replace(startPos, endPos, sToReplace);
        sTarget = strBuf.toString();

        return sTarget;
    }

    // get all the braced items in a string
    public static List<String> getBraceStringSubs(String strTarget)
    {
        // Collects the text between each '{' and the next '}', left to right. Nested braces are
        // not matched: "{a{b}}" yields "a{b". An unclosed '{' ends the scan.
        ArrayList<String> subList = new ArrayList<String>();
        if (strTarget == null)
        {
            return subList;
        }

        int nStart, nLast = 0;
        // The loop increment moves past the closing brace, so the next search starts after it.
        for (; nLast < strTarget.length(); nLast++)
        {
            nStart = strTarget.indexOf('{', nLast);
            if (nStart < 0)
            {
                break;
            }

            nLast = strTarget.indexOf('}', nStart + 1);
            // indexOf returns -1 when no closing brace exists, and -1 is always below nStart.
            if (nLast < nStart)
            {
                break;
            }
            String sSub = strTarget.substring(nStart + 1, nLast);
            subList.add(sSub);
        }
        return subList;
    }

    /**
     * Get the number of bytes required to encode the given string in UTF-8
     * 
     * @param str The string containing the data to encode
     * @return number of bytes required to encode str in UTF-8
     */
    public static final int getUTF8Length(String str)
    {
        // Counts one 2 or 3 byte unit per UTF-16 char, and 4 bytes for a surrogate pair, as UTF-8
        // encodes it.
        if (str == null)
        {
            return 0;
        }

        int count = 0;
        int charCount = str.length();
        for (int charIdx = 0; charIdx != charCount; ++charIdx)
        {
            char x = str.charAt(charIdx);
            if (Character.isHighSurrogate(x) && charIdx + 1 != charCount
                && Character.isLowSurrogate(str.charAt(charIdx + 1)))
            {
                count += 4;
                ++charIdx;
            }
            else if (x > 0x07FF)
            {
                count += 3;
            }
            else if (x > 0x7F)
            {
                count += 2;
            }
            else
            {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Deflate and GZIP a string, return the result as a byte array
     * 
     * @param str
     * @return a byte array containing the gzipped representation of 'str' as
     *         UTF-8 encoded string data
     * @throws IOException
     */
    public static final byte[] compressUTF8String(String str) throws IOException
    {
        byte[] data = null;
        // Empty input gives null rather than a gzip stream, and null input throws
        // NullPointerException.
        if (str.length() > 0)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(str.length());
            Writer os = new OutputStreamWriter(new GZIPOutputStream(baos),
                    "UTF-8");
            os.write(str);
            // Closing the writer also finishes the GZIP trailer. The bytes must only be read after
            // close, or the output is truncated.
            os.close();
            data = baos.toByteArray();
        }
        return data;
    }

    /**
     * Decompress and GunZIP an inputstream into a string
     * 
     * @param is
     * @return decompressed string
     * @throws IOException
     */
    public static final String decompressUTF8String(InputStream is)
            throws IOException
    {
        // Null input returns null. A stream that fails on the first attempt is rewound and read
        // again through a temporary file.
        String result = null;
        Reader reader = null;
        if (is != null)
        {
            try
            {
                // Be optimistic and try using this stream directly
                reader = new InputStreamReader(new GZIPInputStream(is), "UTF-8");
                result = com.norbevia.cm.util.CMStreamUtils
                        .readReaderIntoString(reader);
            }
            catch (IOException ex)
            {
                // fall through and retry

                if (reader != null)
                    reader.close();
                reader = null;
                CMTempOutputStream tempFileOutputStream = null;

                // assume threre were stream inconsistencies, re-try by copying
                // stream to file
                is.reset();
                try
                {
                    tempFileOutputStream = new CMTempOutputStream();
                    com.norbevia.cm.util.CMStreamUtils.copyStream(is,
                            tempFileOutputStream);
                    // The temporary output must be closed before it is read back as an input
                    // stream.
                    tempFileOutputStream.close();

                    reader = new InputStreamReader(new GZIPInputStream(
                            tempFileOutputStream.getInputStream()), "UTF-8");

                    result = com.norbevia.cm.util.CMStreamUtils
                            .readReaderIntoString(reader);
                }
                finally
                {
                    if (reader != null)
                    {
                        try
                        {
                            reader.close();
                        }
                        catch (IOException e)
                        {
                            // swallow this exception. It is a "best effort
                            // close". Outer try will throw exception if it is
                            // needed
                        }
                    }
                    if (tempFileOutputStream != null)
                    {
                        try
                        {
                            // The temporary file is deleted even when the second decode fails, so
                            // no file is left behind.
                            tempFileOutputStream.delete();
                        }
                        catch (IOException e)
                        {
                            // swallow this exception.
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Remove all occurrence of 'c' from 's'
     * 
     * @param s
     * @return s with all 'c' removed from it
     */
    public static String removeChar(String s, char c)
    {
        // Null input gives an empty string, not null.
        StringBuffer r = new StringBuffer();
        if (s != null)
        {
            for (int i = 0; i < s.length(); i++)
            {
                if (s.charAt(i) != c)
                {
                    r.append(s.charAt(i));
                }
            }
        }
        return r.toString();
    }

    /**
     * Joins the given strings with the given separator.
     * 
     * @param String separator
     * @param String ...
     * @return String
     */
    public static String join(String separator, String... args)
    {
        // One argument is returned as is, even if it is null. Null elements in longer lists are
        // appended as the text "null".
        if (args.length == 0)
            return "";

        if (args.length == 1)
            return args[0];

        StringBuffer buf = new StringBuffer();
        boolean first = true;

        for (String s : args)
        {
            if (first)
                first = false;
            else
                buf.append(separator);
            buf.append(s);
        }

        return buf.toString();
    }

    /**
     * Joins the given collection together with the given separator
     * 
     * @param String separator
     * @param String ...
     * @return String
     */
    public static String join(String separator, Collection<String> args)
    {
        // Unlike the varargs form, this one has no single-element shortcut. The result is the same
        // apart from a null element.
        if (args.size() == 0)
            return "";

        StringBuffer buf = new StringBuffer();
        boolean first = true;

        for (String s : args)
        {
            if (first)
                first = false;
            else
                buf.append(separator);
            buf.append(s);
        }

        return buf.toString();
    }

    /**
     * Splits a string into tokens separated by a char.
     * 
     * @param s the string to split
     * @param separator the separator character
     * @param trim boolean: if set to true, each part is trimmed
     * @return ArrayList<String>
     */
    public static ArrayList<String> split(String s, char separator, boolean trim)
    {
        // Always returns at least one part: "" gives [""]. A trailing separator adds no empty last
        // part: "a," gives ["a"]. A leading one does: ",a" gives ["", "a"]. A null string throws.
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0;

        do
        {
            int end = s.indexOf(separator, start);

            if (end == -1)
                end = s.length();

            String part = s.substring(start, end);

            if (trim)
                part = part.trim();

            parts.add(part);

            start = end + 1;
        }
        while (start < s.length());

        return parts;
    }

    public static ArrayList<String> split(String s, char separator)
    {
        return split(s, separator, false);
    }

    /**
     * Remove ' or " quotes if they are there.
     * 
     * @param String
     * @return String
     */
    public static String removeQuotes(String text)
    {
        char dQ = '\"';
        char sQ = '\'';

        // The length check stops a lone quote character from being treated as both opening and
        // closing quote. Mixed quotes such as 'x" are left unchanged.
        if (text.length() >= 2
                && ((text.charAt(0) == dQ && text.charAt(text.length() - 1) == dQ)
                || (text.charAt(0) == sQ && text.charAt(text.length() - 1) == sQ)))
            return text.substring(1, text.length() - 1);
        else
            return text;
    }

    /**
     * parse a parameter listed captured as a comma separated string string into
     * a set of names
     * 
     * @param string containing a list of parameters as comma separated string
     * @return set of strings containing parameters or null if input is null
     */
    public static Set<String> parseParameterListSetAsComaSeparatedString(
            String buf)
    {
        if (buf != null)
        {
            // Both comma and space act as delimiters, so names cannot contain spaces. Empty tokens
            // and duplicates are dropped.
            StringTokenizer tokenizer = new StringTokenizer(buf, ", ", false);
            Set<String> result = new HashSet<String>(tokenizer.countTokens());
            while (tokenizer.hasMoreTokens())
            {
                result.add(tokenizer.nextToken());
            }
            return result;
        }
        else
        {
            return null;
        }

    }

    /**
     * If the string contains both a ' and a ", replaces every " with an _.
     * 
     * @param name The name to normalize
     * @return The normalized name
     */
    public static String normalizeApostropheAndQuote(String name)
    {
        // Only the double quotes are replaced; apostrophes stay. A null name throws.
        if (name.contains("'") && name.contains("\""))
            name = name.replaceAll("\"", "_");

        return name;
    }

    /**
     * Trim the string and collapse each run of whitespace and control
     * characters (any char <= ' ') to a single ' '.
     * 
     * @param String
     * @return String
     */

    public static String collapseWhitespace(String s)
    {
        if (s == null)
            return null;

        s = s.trim();
        // buf starts as the trimmed text, so it has no leading or trailing whitespace and runs
        // only occur inside it.
        char[] buf = new char[s.length()];
        s.getChars(0, buf.length, buf, 0);

        // logical length of the collapsed content in buf
        int end = buf.length;

        for (int i = 0; i < end; i++)
        {
            if ((buf[i] <= ' '))
            {
                // replace whitespace char with space (if necessary)
                buf[i] = ' ';

                // skip forward to first non-whitespace char
                int n = i + 1;
                while ((n < end) && (buf[n] <= ' '))
                {
                    n++;
                }

                // overwrite whitespace chars with the contents of the
                // first non whitespace char
                if ((i + 1) != n)
                {
                    // Shifts the rest of the buffer left over the extra whitespace. Example: "a \t
                    // b" has i=1, n=4, and three chars are copied, leaving "a b".
                    System.arraycopy(buf, n, buf, i + 1, end - n);
                    // i is not advanced here, so buf[i+1] is the next non-whitespace char and the
                    // loop continues from there.
                    end -= (n - i - 1); // reduce size of new buffer
                }
            }
        }
        // If nothing was shortened, the whole of buf is returned, so a lone tab or newline between
        // words still comes back as a space.
        if (end < buf.length)
        {
            // reduce size of new string to ignore trailing whitespace
            return new String(buf, 0, end);
        }
        else
        {
            // no double whitespaces, return the trimmed text with single spaces
            return new String(buf);
        }
    }

}
