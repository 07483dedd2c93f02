/*
 * Stores an unchecked array as a compressed string holding its element count followed by its raw
 * XML content. It rebuilds the array from the decompressed stream using the element type given at
 * construction. The count is read back directly, without parsing the XML.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreUncheckedArray;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStringUtils;

import java.io.IOException;
import java.io.InputStream;

class CMDbStoreUncheckedArraySerializer implements CMDbStoreDataSerializer {
    public CMDbStoreUncheckedArraySerializer(Object arrayType) {
        type_ = (CMPropertyTypes.Type) arrayType;
    }

    public final Object serialize(Object input) throws CMException {
        if (input == null)
            return null;

        CMDbStoreUncheckedArray array = (CMDbStoreUncheckedArray) input;

        // we pretty much use a very simple parse style. The actual serialized
        // buffer is:
        //
        // Num elements in array: %d;
        // followed by the XML content of the array

        StringBuffer buffer = new StringBuffer(1024);
        // For two elements with XML "<a/><b/>", the string is "2;<a/><b/>" before compression.
        buffer.append(array.getSize());
        buffer.append(";");
        buffer.append(array.getXMLContent());

        // the string is compressed before storing
        CMDbStoreStringCompressingSerializer stringCompressingSerializer = new CMDbStoreStringCompressingSerializer();
        return (stringCompressingSerializer.serialize(buffer.toString()));
    }

    public final Object deserialize(Object input) {
        if (null == input)
            return null;

        String decompressedValue = null;

        try {
            // The input must be an InputStream of compressed UTF-8; a failure yields null instead
            // of an exception.
            decompressedValue = CMStringUtils.decompressUTF8String((InputStream) input);
        } catch (IOException ex) {
            decompressedValue = null;
        }

        if (null == decompressedValue)
            return null;

        // Only the first semicolon is used, so semicolons inside the XML stay part of the content;
        // text without any semicolon yields null.
        int semiPos = decompressedValue.indexOf(";");

        if (semiPos < 0)
            return null;

        int number = Integer.parseInt(decompressedValue.substring(0, semiPos));

        return (new CMDbStoreUncheckedArray(type_, number,
                decompressedValue.substring(semiPos + 1)));
    }

    public boolean lobIsNull(Object input) {
        CMDbStoreUncheckedArray items = (CMDbStoreUncheckedArray) input;
        return (items == null || items.getSize() == 0);
    }

    private CMPropertyTypes.Type type_ = null;
}
