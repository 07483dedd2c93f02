package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Special serializer for configuration properties that are defined in the base
 * classes as arrays but are considered to have only one entry
 */
public class CMDbStoreBaseClassArraySingletonSerializer implements
        CMDbStoreDataSerializer {

    @Override
    public final Object serialize(Object input) throws CMException {
        // null, Integer and String values are stored as they are
        if (input == null || input.getClass() == Integer.class
                || input.getClass() == String.class) {
            return input;
        }

        String entry = null;

        if (input.getClass() == ArrayList.class) {
            // we have an arraylist of search paths
            ArrayList entries = (ArrayList) input;

            // Only the first entry is stored; the rest of a list or array is dropped, and an empty
            // one stores null.
            if (entries.size() > 0) {
                entry = (String) entries.get(0);
            }
        }
        else {
            CMArrayPropertyValue arrayValue = (CMArrayPropertyValue) input;

            if (arrayValue.getSize() > 0) {
                // The first item is stored by its string form.
                entry = arrayValue.getItem(0).toString();
            }
        }

        return (entry);
    }

    @Override
    public final Object deserialize(Object input) {
        if (input == null) {
            return null;
        }

        String searchPath = null;

        if (input instanceof Reader) {
            try {
                // A read failure leaves searchPath null, so null is returned.
                searchPath = CMStreamUtils.readReaderIntoString((Reader) input);
            } catch (IOException e) {
                // searchPath stays null
            }
        }
        else {
            // odd object (not a Reader). Do a toString.
            searchPath = input.toString();
        }

        // special null semantics
        if (searchPath == null || searchPath.length() == 0) {
            return null;
        }

        // Always a one-element array, mirroring serialize keeping a single entry.
        CMDbStoreBaseClassArray arrayValue = new CMDbStoreBaseClassArray();

        arrayValue.add(new CMDbStoreObjectReference(searchPath));

        return arrayValue;
    }

    /**
     * Check if we have a null
     * 
     * @param input
     * @return true if input is null or an empty list or array
     */
    @Override
    public boolean lobIsNull(Object input) {
        // Empty lists and base-class arrays count as null; a string input, even empty, does not.
        return input == null
                || (input.getClass() == ArrayList.class && ((ArrayList) input)
                        .size() == 0)
                || (input instanceof CMBaseClassArray && ((CMBaseClassArray) input)
                        .getSize() == 0);
    }

}
