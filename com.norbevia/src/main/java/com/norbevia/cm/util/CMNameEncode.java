package com.norbevia.cm.util;

import com.norbevia.cm.server.CMException;

/**
 * This class handles all the value mapping that transforms
 * properties (Strings) between there actual value and the
 * allowed property value within the datastore.
 * 
 */
public class CMNameEncode
{
    /**
     * Position i in this string matches entry i in strEncodeCharsValues; both must change
     * together.
     */
    static final String strEncodeChars = new String("[]/.%:*");

    static final String[] strEncodeCharsValues = 
    {
        new String("%5B"), new String("%5D"), new String("%2F"), new String("%2E"),
        new String("%25"), new String("%3A"), new String("%2A")
    };
    
    /**
     * Test string for invalid '%' encodings.
     * 
     * @param strName  Name to check
     * @return true if the name contains an invalid encoding
     */
    static public final boolean InvalidEncoding(String strName)
    {
        char c;
        int nLength = strName.length();
        for (int i=0; i<nLength; i++)
        {
            c = strName.charAt(i);
            // Only '%' may appear raw, and only when two hex digits follow; any other listed
            // character means the name was never encoded.
            if (CMNameEncode.strEncodeChars.indexOf(c)>=0)
            {
                // only '%' is allowed
                if (c != '%')
                {
                    return true;
                }
                
                // a '%' needs two following chars
                if (i+2 >= nLength)
                {
                    return true;
                }

                // check next two chars 
                char c1 = strName.charAt(i+1);
                char c2 = strName.charAt(i+2);
                
                // the first char has to be a valid hex character
                if ((c1<'0' || c1>'9') && (c1<'A' || c1>'F') && (c1<'a' || c1>'f'))
                {
                    return true;
                }

                // the second char has to be a valid hex character
                if ((c2<'0' || c2>'9') && (c2<'A' || c2>'F') && (c2<'a' || c2>'f'))
                {
                    return true;
                }
            }
        }
        return false;
    }
           
    /**
     * Test string for characters that need encoding.
     * 
     * @param strName  Name to check
     * @return true if any character needs encoding
     */
    static public final boolean AnyEncodingsToDo(String strName)
    {
        int nLength = strName.length();
        for (int i=0; i<nLength; i++)
        {
            if (CMNameEncode.strEncodeChars.indexOf(strName.charAt(i))>=0)
            {
                return true;
            }
        }
        return false;
    }
        
    /**
     * Test string for encodings that need decoding.
     * 
     * @param strName  Name to check
     * @return true if the name contains a '%'
     */
    static public final boolean AnyDecodingsToDo(String strName)
    {
        if (strName.indexOf('%')>=0)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Encode a name string for use as a name property save.
     * Some chars have to be encoded
     * 
     * @param strName  Name to encode
     * @return the encoded name, or the same string if nothing needs encoding
     */
    static public final String Encode(String strName)
    {
        // Check string for any necessary encodings.
        if (AnyEncodingsToDo(strName) == false)
        {
            return strName;
        }
        
        // Get all the encodings done
        StringBuffer strBufName = new StringBuffer(strName);
        Encode(strBufName);
        return strBufName.toString();
    }
    
    /**
     * Decode a name string back to the original string.
     * 
     * @param strName  Name to decode
     * @return the decoded name
     */
    static public final String Decode(String strName)
        throws CMBadEncodingException
    {
        StringBuffer strBufName = new StringBuffer(strName);
        Decode(strBufName);
        return strBufName.toString();
    }
    
    /**
     * Encode a name in place for use as a name property save.
     * 
     * @param strName  Name to encode; receives the encoded name
     */
    static public final void Encode(StringBuffer strName)
    {
        int i;
        int nLen;

        // Make an initial string buffer
        strName.ensureCapacity(strName.length()*3);
        
        // Replace prohibited characters with encoded substitutions
        nLen = strName.length();
        for (i=0; i<nLen; i++)
        {
            // Translate any necessary characters
            int index = CMNameEncode.strEncodeChars.indexOf(strName.charAt(i));
            if (index>=0)
            {
                // Make code substitution
                strName.replace(i,i+1,CMNameEncode.strEncodeCharsValues[index]);
                // Skips the two characters just inserted so the '%' in a code is not encoded
                // again; for example, "a/b" becomes "a%2Fb".
                i += 2;
                nLen += 2;
            }
        }
    }
         
    /**
     * Decode the name in place.
     * If the name was found encoded, it has now been decoded.
     * 
     * @param strName  Name to decode; receives the decoded name
     */
    static public final void Decode(StringBuffer strName)
        throws CMBadEncodingException
    {
        int i;
        // This buffer becomes "0x" followed by the two hex digits, a form Integer.decode reads as
        // base 16.
        char[] cHex = {'0', 'x', 'X', 'Y'};

        for (i = 0; i < strName.length(); i++)
        {
            // Check for % substitutions
            if ((strName.charAt(i) == '%') &&
                (strName.length() > i+2))
            {
                // Translate 2 character code to a decoded character
                char c1 = strName.charAt(i+1);
                char c2 = strName.charAt(i+2);
                if ((c1 < '0' || c1 > '9') &&
                    (c1 < 'A' || c1 > 'F') &&
                    (c1 < 'a' || c1 > 'f') ||
                    (c2 < '0' || c2 > '9') &&
                    (c2 < 'A' || c2 > 'F') &&
                     (c2 < 'a' || c2 > 'f'))
                {
                    throw new CMBadEncodingException(
                        new CMException.Parm("badChars", strName.substring(i, i+3)));
                }
                
                cHex[2] = strName.charAt(i+1);
                cHex[3] = strName.charAt(i+2);

                // Get the character code
                String strHexNum = new String(cHex);
                Integer anInteger = Integer.decode(strHexNum);
                char c = (char) anInteger.intValue();
                strName.setCharAt(i,c);

                // Remove the rest of the code
                strName.delete(i+1, i+3);
            }
            // Check for encoded characters
            else if (strEncodeChars.indexOf(strName.charAt(i)) >= 0)
            {
                throw new CMBadEncodingException
                    (new CMException.Parm("badChars", strName.substring(i,i+1)));
            }
        }
    }
}
