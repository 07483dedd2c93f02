package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.Reader;

/**
 * Serializer for BaseClass arrays
 */
public class CMDbStoreBaseClassArraySerializer implements
        CMDbStoreDataSerializer {

    @Override
    public final Object serialize(Object input) throws CMException {
        // Cast comes before the null check; a null input still returns null because input is
        // tested first.
        CMArrayPropertyValue value = (CMArrayPropertyValue) input;

        // special null semantics: an empty array is stored as null
        if (input == null || value.getSize() == 0) {
            return null;
        }

        // we are going to store this as an array of strings
        return (CMDbStoreStringArraySerializer.serialize(value));
    }

    @Override
    public final Object deserialize(Object input) {
        if (input == null) {
            return null;
        }

        // next, read in the entire value into a string
        String value = null;
        if (input instanceof Reader) {
            try {
                // A read failure leaves value null, so the result is null rather than an error.
                value = CMStreamUtils.readReaderIntoString((Reader) input);
            } catch (IOException e) {
                // value stays null
            }
        }
        else {
            // odd object (not a Reader). Do a toString.
            value = input.toString();
        }

        // special null semantics
        if (value == null || value.length() == 0) {
            return null;
        }

        CMArrayPropertyValue arrayValue = new CMDbStoreBaseClassArray();

        // Each stored string entry becomes a CMDbStoreObjectReference in the new array.
        CMDbStoreStringArraySerializer.deserialize(value, arrayValue,
                CMDbStoreObjectReference.class); 

        return arrayValue;
    }

    @Override
    public boolean lobIsNull(Object input) {
        CMArrayPropertyValue value = (CMArrayPropertyValue) input;

        return input == null || (value.getSize() == 0);
    }

}
