/*
 * Converts boolean property values to a stored Boolean and back to text. serialize passes null and
 * Boolean input through unchanged, maps an empty string to null and parses any other text with
 * CMXMLUtils, falling back to FALSE when parsing fails. deserialize wraps the Boolean's XML text
 * in a CMDbStoreString.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMXMLUtils;

/**
 * Serialize/deserialize boolean values
 * 
 */

public class CMDbStoreBooleanSerializer implements CMDbStoreDataSerializer {
    @Override
    public Object serialize(Object input) throws CMException {
        if (input == null || input.getClass() == Boolean.class) {
            // just return the input
            return input;
        }

        String value = input.toString();
        // An empty string is stored as null rather than as false.
        if (value.length() == 0) {
            return null;
        }

        // parse the boolean value out
        try {
            boolean b = CMXMLUtils.parseBooleanAttribute(value);

            // don't return a primitive type!
            return (b ? Boolean.TRUE : Boolean.FALSE);
        } catch (CMException ex) {
            // default to a false value
            return Boolean.FALSE;
        }
    }

    @Override
    public Object deserialize(Object input) {
        if (input == null) {
            return null;
        }

        // The cast needs a Boolean, which is the only non-null type serialize returns.
        return new CMDbStoreString(CMXMLUtils
                .getBooleanXMLValue((Boolean) input));
    }

    @Override
    public boolean lobIsNull(Object input) {
        // A string of only blanks, such as "  ", counts as null; any other type, a Boolean
        // included, never does.
        return input == null
                || (input.getClass() == String.class && ((String) input).trim()
                        .length() == 0);
    }

}
