/*
 * Converts an array of typed name/value pairs to and from one flat string for storage. Each name
 * and type is mapped through the shared CMDbProperty to a short enum ID, so only numbers and
 * values are stored. serialize writes the records back to back with no separator between them, and
 * deserialize walks the same string with a cursor, turning IDs back into strings through the same
 * property. Both directions therefore depend on that property's mappings staying consistent, and
 * empty data is represented as null either way.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreTypedNameValuePair;
import com.norbevia.cm.dbstore.properties.CMDbStoreTypedNameValuePairArray;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.properties.CMTypedNameValuePair;
import com.norbevia.cm.properties.CMTypedNameValuePairArray;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.Reader;

class CMDbStoreTypedNameValuePairArraySerializer implements
        CMDbStoreDataSerializer {
    public CMDbStoreTypedNameValuePairArraySerializer(CMDbProperty prop) {
        property_ = prop;
    }

    public final Object serialize(Object input) throws CMException {
        CMTypedNameValuePairArray array = (CMTypedNameValuePairArray) input;
        // A null or empty array is stored as null rather than an empty string, matching
        // deserialize, which returns null in both cases.
        if (array == null || array.getSize() == 0)
            return null;

        StringBuffer buffer = new StringBuffer(1024);
        int itemCount = array.getSize();

        // we pretty much use a very simple parse style. The actual serialized
        // buffer is, for each element in turn:
        //
        // NameID;TypeID;length;Value

        for (int itemIdx = 0; itemIdx != itemCount; itemIdx++) {
            CMTypedNameValuePair nvPair = array.getPair(itemIdx);
            String datum = nvPair.getName();
            String type = nvPair.getTypeName();
            if (datum == null || type == null)
                throw (new IllegalStateException(
                        "Name and type cannot be null for TypedNameValuePair"));

            // An unknown name or type yields -1 and fails the whole array with a CMException, so
            // no partial string is returned.
            short nameEnumID = property_.getNameEnumID(datum);
            if (nameEnumID == -1)
                throw (new CMException("cmBadPropValue", new CMException.Parm(
                        "Value", datum)));

            short typeEnumID = property_.getTypeEnumID(type);
            if (typeEnumID == -1)
                throw (new CMException("cmBadPropValue", new CMException.Parm(
                        "Value", type)));

            buffer.append(nameEnumID);
            buffer.append(";");
            buffer.append(typeEnumID);
            buffer.append(";");
            // The length prefix lets values contain semicolons: name ID 3, type ID 1 and value
            // "a;b" become "3;1;3;a;b", and a following pair is appended directly, as in
            // "3;1;3;a;b7;2;2;hi".
            buffer.append(nvPair.getValue().length());
            buffer.append(";");
            buffer.append(nvPair.getValue());
        }
        return (buffer.toString());
    }

    public final Object deserialize(Object input) {
        if (null == input)
            return null;

        String value = null;
        // Stored text may arrive as a Reader; a read failure is treated like a missing value and
        // yields null.
        if (input instanceof Reader) {
            try {
                value = CMStreamUtils.readReaderIntoString((Reader) input);
            } catch (IOException ex) {
                value = null;
            }
        } else {
            value = input.toString();
        }

        // again, we pretty much use a very simple parse style. The actual
        // serialized buffer is, for each element in turn:
        //
        // NameID;TypeID;length;Value

        if (value == null || value.length() == 0)
            return null;

        CMDbStoreTypedNameValuePairArray newArray = new CMDbStoreTypedNameValuePairArray();

        int curPos = 0;
        int dataLength = value.length();
        while (curPos < dataLength) {
            // read in the name enum ID
            int semicPos = value.indexOf(";", curPos);
            // When no further semicolon is found, parsing stops and the pairs read so far are
            // kept.
            if (semicPos < 0)
                break;
            // semicPos++ both ends the substring before the semicolon and steps past it, so curPos
            // lands on the first character of the next field.
            short nameID = Short.parseShort(value.substring(curPos, semicPos++));
            curPos = semicPos;

            // read in the type enum ID
            semicPos = value.indexOf(";", semicPos);
            if (semicPos < 0)
                break;
            short typeID = Short.parseShort(value.substring(curPos, semicPos++));
            curPos = semicPos;

            // read in the data length
            semicPos = value.indexOf(";", semicPos);
            if (semicPos < 0)
                break;
            int valueLen = Integer.parseInt(value.substring(curPos, semicPos++));

            // read in the value
            String dataValue = value.substring(semicPos, semicPos + valueLen);
            curPos = semicPos + valueLen;

            String optionName = property_.getNameEnumString(nameID);
            String typeName = property_.getTypeEnumString(typeID);

            newArray.add(new CMDbStoreTypedNameValuePair(optionName, dataValue,
                    typeName));
        }
        if (newArray.getSize() > 0)
            return newArray;
        else
            return null;
    }

    /**
     * Treats null and a zero-size array alike as a null LOB, the same two cases serialize turns
     * into null.
     */
    public boolean lobIsNull(Object input) {
        return (input == null || ((CMArrayPropertyValue) input).getSize() == 0);
    }

    /**
     * Supplies the name and type enum mappings used in both directions.
     */
    private CMDbProperty property_ = null;
}
