/*
 * Turns a fault detail array into a compressed text value for storage, and rebuilds it from a
 * compressed stream when reading. The stored text is the array size, a semicolon, then the XML
 * content, so reading splits at the first semicolon.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreFaultDetailArray;
import com.norbevia.cm.properties.CMFaultDetailArray;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStringUtils;

import java.io.IOException;
import java.io.InputStream;

class CMDbStoreFaultDetailArraySerializer implements CMDbStoreDataSerializer
{

    public CMDbStoreFaultDetailArraySerializer()
    {
    }

    public final Object serialize(Object value) throws CMException
    {
        if(value == null)
        {
            return null;
        }
        CMDbStoreFaultDetailArray faultDetailArray = (CMDbStoreFaultDetailArray) value;
        // For example, size 3 with content "<f/>" gives the text "3;<f/>", which is then
        // compressed by the string compressing serializer.
        StringBuffer larg = new StringBuffer(1024);
        larg.append(faultDetailArray.getSize());
        larg.append(";");
        larg.append(faultDetailArray.getXMLContent());
        CMDbStoreStringCompressingSerializer stringCompressingSerializer = new CMDbStoreStringCompressingSerializer();
        return stringCompressingSerializer.serialize(larg.toString());
    }

    public final Object deserialize(Object value)
    {
        if(value == null)
        {
            return null;
        }
        String decompressedValue = null;
        try
        {
            // The stored value must be an InputStream. A read failure is treated like a null
            // value, so the caller gets null rather than an exception.
            decompressedValue = CMStringUtils.decompressUTF8String((InputStream) value);
        }
        catch(IOException e)
        {
            // Swallow the exception, and act exactly as if we were getting null back...
        }
        if(null == decompressedValue)
        {
            return null;
        }
        // Only the first semicolon separates the count from the XML, so semicolons inside the XML
        // content are kept. Text with no semicolon yields null.
        int semiPos = decompressedValue.indexOf(";");
        if(semiPos < 0)
        {
            return null;
        } else
        {
            // A prefix that is not an integer makes parseInt throw NumberFormatException out of
            // this method.
            int Number = Integer.parseInt(decompressedValue.substring(0, semiPos));
            return new CMDbStoreFaultDetailArray(Number, decompressedValue.substring(semiPos + 1));
        }
    }

    public boolean lobIsNull(Object value)
    {
        // An array of size zero is reported as null, so empty arrays are stored the same way as
        // absent ones.
        return value == null || ((CMFaultDetailArray)value).getSize() == 0;
    }
}
