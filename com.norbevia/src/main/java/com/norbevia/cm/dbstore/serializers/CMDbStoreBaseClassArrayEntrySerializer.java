package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.properties.CMString;
import com.norbevia.cm.server.CMException;

/**
 * Serialize/Deserialize an item of a base-class array
 */
public class CMDbStoreBaseClassArrayEntrySerializer implements
        CMDbStoreDataSerializer {

    @Override
    public final Object serialize(Object input) throws CMException {
        // Null passes through as null.
        if (input == null) {
            return null;
        }
        else if (input instanceof CMDbStoreObjectReference
                || input.getClass() == String.class
                || input instanceof CMString) {
            // return the ID (we serialize the base class as a foreign key to
            // another row in the appropriate base class table)
            return input.toString();
        }

        // Any other type is a caller error and fails here rather than being stored.
        throw new IllegalStateException(
                "Argument has invalid type to CMDbStoreBaseClassArrayEntrySerializer.serialize: " //$NON-NLS-1$
                        + input.getClass().getName());
    }

    @Override
    public Object deserialize(Object input) {
        if (input == null) {
            return null;
        }
        else if (input.getClass() == String.class) {
            // return the reference
            return new CMDbStoreObjectReference(input.toString());
        }

        throw new IllegalStateException(
                "Argument has invalid type to CMDbStoreBaseClassArrayEntrySerializer.serialize: " //$NON-NLS-1$
                        + input.getClass().getName());
    }

    @Override
    public boolean lobIsNull(Object input) {
        // Empty text counts as null, matching deserialize, which would turn it into a reference
        // otherwise.
        return input == null || (input.toString().length() == 0);
    }

}
