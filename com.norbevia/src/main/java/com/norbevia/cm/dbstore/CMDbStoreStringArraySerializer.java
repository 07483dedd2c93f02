/*
 * Packs a whole CMArrayPropertyValue into one length-prefixed string and rebuilds it as a
 * CMDbStoreStringArray of CMDbStoreString entries. The instance methods handle null, empty and
 * Reader input, then hand off to the static serialize and deserialize pair. Those static methods
 * take an entry class, so they can rebuild arrays of any entry type that has a String constructor.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringArray;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;

/**
 * CMDbStoreStringArraySerializer serializes a string array into a single string.
 * Null or empty arrays are serialized as null.
 */

class CMDbStoreStringArraySerializer implements CMDbStoreDataSerializer {

    public final Object serialize(Object input) throws CMException {
        CMArrayPropertyValue value = (CMArrayPropertyValue) input;
        if (input == null || value.getSize() == 0) {
            return null;
        }
        // Because value is typed CMArrayPropertyValue, this call resolves to the static overload,
        // not back to this method.
        return serialize(value);
    }
    
    public final Object deserialize(Object input) {
        if (input == null) {
            return null;
        }

        String value = null;
        if (input instanceof Reader) {
            try {
                value = CMStreamUtils.readReaderIntoString((Reader)input);
            }
            catch (IOException ex) {
                // ignore
            }
        } else {
            value = input.toString();
        }

        if (value == null || value.length() == 0) {
            return null;
        }
        
        CMArrayPropertyValue arrayValue = new CMDbStoreStringArray();
        deserialize(value, arrayValue, CMDbStoreString.class);
        return arrayValue;
    }
        
    /**
     * For example, the items "ab" and "c" give "2\nab1\nc".
     */
    static String serialize(CMArrayPropertyValue arrayValue) {
        // We serialize to one long string.  The data goes in as is, no
        // escaping is done, so every string is preceded by its length.
        // The format is as follows:
        //
        //     <string length>'\n'<string><string length>'\n'<string>...
        StringBuffer buffer = new StringBuffer(1024);
        
        for (int i = 0; i < arrayValue.getSize(); i++) {
            // Lengths count Java chars, which is the same unit that substring in deserialize uses.
            String str = arrayValue.getItem(i).toString();
            buffer.append(Integer.toString(str.length()));
            buffer.append('\n');
            buffer.append(str);
        }
        
        return buffer.toString();
    }
    
    static void deserialize(String value, CMArrayPropertyValue arrayValue, Class entryClass) {
        // See above for serialization format
        int index = value.indexOf('\n');
        int curPos = 0;
        try {
            Constructor constructor = entryClass.getConstructor(new Class[] {(Class)String.class});
            // For "2\nab1\nc", the first pass reads 2, takes "ab" and moves curPos to 4. The
            // second pass finds '\n' at 5, reads 1, takes "c" and ends at 7. No further newline is
            // found, so the loop stops. Because a string is skipped by its length, a newline
            // inside it is never mistaken for a separator.
            while (index >= 0) {
                int len = Integer.parseInt(value.substring(curPos, index));
                curPos = index + 1 + len;
                arrayValue.add(constructor.newInstance(new Object[] {(Object)value.substring(index + 1, curPos)}));
                index = value.indexOf('\n', curPos);
            }
        } catch (Exception ex) {
            // Any exception lands here, including a bad length prefix (NumberFormatException) or
            // an out-of-range substring, not only a missing String constructor.
            throw new IllegalStateException("Invalid class passed as entry instance factory: " + entryClass.getName());
        }
    }

    public boolean lobIsNull(Object input) {
        // This applies the same rule as serialize: null or zero items means no stored value.
        CMArrayPropertyValue value = (CMArrayPropertyValue) input;
        return input == null || value.getSize() == 0;
    }
} // class
