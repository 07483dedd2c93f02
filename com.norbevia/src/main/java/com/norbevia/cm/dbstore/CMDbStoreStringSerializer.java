/*
 * Stores String and CMString values as plain strings, turning empty ones into null. Any other type
 * passes through serialize unchanged. deserialize reads Reader input into a plain String and wraps
 * other input in CMDbStoreString.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.properties.CMString;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.Reader;

/**
 * CMDbStoreStringSerializer serializes <code>String</code> and <code>CMString</code> values.
 */
class CMDbStoreStringSerializer
    implements CMDbStoreDataSerializer {

    /**
     * If the value is <code>String</code> or <code>CMString</code> then
     * its string form is returned, or null if it is empty.
     * Any other input is returned as is.
     */
    public Object serialize(Object input) throws CMException {
        if (input == null) {
            return null;
        }
        // String is tested by exact class, while CMString is tested with instanceof, so its
        // subclasses are included.
        if (input.getClass() == String.class 
                || input instanceof CMString) {
            String result = input.toString();
            if (result.length() == 0) {
                return null;
            } else {
            	return result;
            }
        } else {
            return input;
        }
    }
    

    public Object deserialize(Object input) {
    	if (input == null) {
    		return null;
    	}
        String value = null;
        if (input instanceof Reader) {
            try {
                // Reader content is returned as a plain String, not wrapped in CMDbStoreString as
                // the branch below does. An IOException yields null.
                return CMStreamUtils.readReaderIntoString((Reader)input);
            } catch (IOException ignore) {
                return null;
            }
        } else {
            value = input.toString();
        }
        if (value == null) {
        	return null;
        } else {
            // An empty value is still wrapped here, unlike the entry and array serializers, which
            // return null for it.
            return new CMDbStoreString(value);
        }
    }

    public boolean lobIsNull(Object input) {
        // Only empty String or CMString input counts as null. Other non-null types are never
        // treated as a null LOB.
        return input == null || 
               ((input.getClass() == String.class || input instanceof CMString) && 
                input.toString().length() == 0);
    }
    
} // class
