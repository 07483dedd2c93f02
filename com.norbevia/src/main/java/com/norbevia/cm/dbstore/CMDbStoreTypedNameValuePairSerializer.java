/*
 * Serializes one typed name/value pair into a three-element array of name ID, type ID and
 * compressed UTF-8 value bytes, mapping name and type through the shared CMDbProperty. deserialize
 * reverses this, reading the value from an input stream in the third slot and mapping the IDs back
 * through the same property.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreTypedNameValuePair;
import com.norbevia.cm.properties.CMTypedNameValuePair;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStringUtils;

import java.io.IOException;
import java.io.InputStream;

class CMDbStoreTypedNameValuePairSerializer implements CMDbStoreDataSerializer {
    public CMDbStoreTypedNameValuePairSerializer(CMDbProperty prop) {
        property_ = prop;
    }

    public final Object serialize(Object input) throws CMException {
        CMTypedNameValuePair value = (CMTypedNameValuePair) input;
        String datum = value.getName();
        String type = value.getTypeName();
        if (datum == null || type == null)
            throw (new IllegalStateException(
                    "Name and type cannot be null for TypedNameValuePair"));

        byte[] data = null;
        // dbms 2 is Oracle; its non-thin driver gets no compressed data here
        if (CMDbConnection.dbms_ != CMDbConnection.DBMS_ORACLE
                || (CMDbConnection.getDbmsInfo()).getIsThinDriver()) {
            // When the condition above is false, data stays null and the third slot carries no
            // bytes; a compression error also leaves it null.
            try {
                data = CMStringUtils.compressUTF8String(value.getValue());
            } catch (IOException ex) {
                data = null;
            }
        }

        // The IDs are looked up after compression, so an unknown name or type still throws a
        // CMException and nothing is returned.
        short nameID = property_.getNameEnumID(datum);
        if (nameID == -1)
            throw (new CMException("cmBadPropValue",
                    new CMException.Parm("Value", datum)));
        short typeID = property_.getTypeEnumID(type);
        if (typeID == -1)
            throw (new CMException("cmBadPropValue",
                    new CMException.Parm("Value", type)));

        return (new Object[] { new Short(nameID), new Short(typeID), data });
    }

    public final Object deserialize(Object input) {
        Object[] data = (Object[]) input;

        short nameID = ((Short) data[0]).shortValue();
        short typeID = ((Short) data[1]).shortValue();
        String optionName = property_.getNameEnumString(nameID);
        String typeName = property_.getTypeEnumString(typeID);
        String optionValue = null;
        try {
            // The third element must be a stream of compressed UTF-8 data; a read or decompression
            // failure gives a pair with a null value rather than an exception.
            optionValue = CMStringUtils.decompressUTF8String((InputStream) data[2]);
        } catch (IOException ex) {
            optionValue = null;
        }
        return (new CMDbStoreTypedNameValuePair(optionName, optionValue,
                typeName));
    }

    public boolean lobIsNull(Object input) {
        CMTypedNameValuePair value = (CMTypedNameValuePair) input;
        // Only an empty value string counts as a null LOB; the pair itself and its value are
        // dereferenced without a null check.
        return (value.getValue().length() == 0);
    }

    private CMDbProperty property_ = null;
}
