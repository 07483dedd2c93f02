/*
 * Converts single entries of a string array between their stored form and CMDbStoreString objects.
 * An empty string becomes null in both directions, and lobIsNull applies the same test.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.Reader;

/**
 * CMDbStoreStringArrayEntrySerializer serializes a single string array entry.
 * Null or empty strings are serialized as null.
 */
class CMDbStoreStringArrayEntrySerializer
    implements CMDbStoreDataSerializer {

    public final Object serialize(Object input) throws CMException {
        if (input == null) {
            return null;
        }
            
        String result = input.toString();
        
        // Empty strings are stored as null.
        if (result.length() == 0) {
            return null;
        }
        
        return result;
    }
    
    public final Object deserialize(Object input) {
        if (input == null) {
            return null;
        }
        
        String value = null;
        if (input instanceof Reader) {
            try {
                // The Reader is read to the end into one string. On IOException value stays null,
                // so the method returns null.
                value = CMStreamUtils.readReaderIntoString((Reader)input);
            }
            catch (IOException ex) {
                // ignore
            }
        } else {
            value = input.toString();
        }
        
        // A value read as empty counts as absent, so the result matches what serialize produces
        // for empty input.
        if (value == null || value.length() == 0) {
            return null;
        }
        return new CMDbStoreString(value);
    }

    public boolean lobIsNull(Object input) {
        // This mirrors serialize: whatever serialize would turn into null is reported as a null
        // LOB.
        return input == null || input.toString().length() == 0;
    }
    
} // class
