/*
 * Stores an unchecked complex scalar as its plain string form and rebuilds it with the type given
 * at construction, reading the stored text either from a Reader or through toString.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreUncheckedComplexScalor;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.Reader;

class CMDbStoreUncheckedComplexScalorSerializer implements
        CMDbStoreDataSerializer {
    public CMDbStoreUncheckedComplexScalorSerializer(Object type) {
        type_ = (CMPropertyTypes.Type) type;
    }

    public Object serialize(Object input) throws CMException {
        if (input == null)
            return null;
        
        String value = input.toString();
        // An empty string is stored as null, so an empty value cannot be told apart from a missing
        // one when it is read back.
        if (value.length() == 0)
            value = null;

        return value;
    }

    public Object deserialize(Object input) {
        if (null == input)
            return null;

        String value = null;
        if (input instanceof Reader) {
            try {
                value = CMStreamUtils.readReaderIntoString((Reader) input);
            } catch (IOException ex) {
                // A failed read yields null rather than an empty scalar.
                return null;
            }
        } else {
            value = input.toString();
        }

        if (null == value)
            return null;

        return (new CMDbStoreUncheckedComplexScalor(type_, value));
    }

    public boolean lobIsNull(Object input) {
        return (input == null || input.toString().length() == 0);
    }

    private CMPropertyTypes.Type type_ = null;
}
