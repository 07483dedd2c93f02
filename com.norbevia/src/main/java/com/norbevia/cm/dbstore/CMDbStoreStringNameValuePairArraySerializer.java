/*
 * Encodes an array of CMStringNameValuePair items as one string and decodes it back into a
 * CMDbStoreTypedNameValuePairArray of CMDbStoreStringNameValuePair items. Each pair is written as
 * name, name enum name, type name, value length and value, separated by ';'. Only the value is
 * length-prefixed, so it may contain semicolons, while the first three fields end at the next ';'.
 * Decoding walks the string field by field, one pair per loop pass.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreStringNameValuePair;
import com.norbevia.cm.dbstore.properties.CMDbStoreTypedNameValuePairArray;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.properties.CMStringNameValuePair;
import com.norbevia.cm.properties.CMTypedNameValuePair;
import com.norbevia.cm.properties.CMTypedNameValuePairArray;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.Reader;

/**
 * CMDbStoreStringNameValuePairArraySerializer serializes an array of string name/value pairs
 * into a single string of the form name;nameEnumName;type;valueLength;value...
 * Null or empty arrays are serialized as null.
 */

class CMDbStoreStringNameValuePairArraySerializer implements
        CMDbStoreDataSerializer {
        
    /**
     * The property argument is accepted but not used.
     */
    public CMDbStoreStringNameValuePairArraySerializer(CMDbProperty prop) { }

    public final Object serialize(Object input) throws CMException {
        CMTypedNameValuePairArray array = (CMTypedNameValuePairArray)input;
        if (array == null || array.getSize() == 0) {
            return null;
        }

        StringBuffer buffer = new StringBuffer(1024);
        int itemCount = array.getSize();
        for(int itemIdx = 0; itemIdx != itemCount; ++ itemIdx ) {
            CMTypedNameValuePair nvPair = array.getPair(itemIdx);
            // we should have CMStringNameValuePair because we are in  CMDbStoreStringNameValuePairArraySerializer
            if(!(nvPair instanceof CMStringNameValuePair)) {
                throw new IllegalStateException(
                "Inconsistent pair type. CMStringNameValuePair is expected");
            }
            CMStringNameValuePair snvPair = (CMStringNameValuePair)nvPair;
            String datum = snvPair.getName();
            String nameEnumName = snvPair.getNameEnumName();
            String type  = snvPair.getTypeName();
            if(datum==null || type==null || nameEnumName == null){
                throw new IllegalStateException(
                "Name and type cannot be null for TypedNameValuePair");
            }	
            // For example, name "a", enum name "E", type "T" and value "x;y" give "a;E;T;3;x;y".
            // Pairs are appended with no separator between them, because the value length marks
            // where each pair ends.
            buffer.append(datum)
            		.append(";")
                    .append(nameEnumName)
                    .append(";")
                    .append(type)
                    .append(";")
                    .append(snvPair.getValue().length())
                    .append(";")
                    .append(snvPair.getValue());
        }
        return buffer.toString();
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

        CMDbStoreTypedNameValuePairArray newArray = new CMDbStoreTypedNameValuePairArray();
        int curPos = 0;
        int dataLength = value.length();
        // Each pass reads four ';'-ended fields, then exactly valueLen chars. If a field has no
        // closing ';', the loop stops and keeps the pairs already read.
        while(curPos < dataLength) {
            int semicPos = value.indexOf(";", curPos);
            if(semicPos < 0) break;
            String name = value.substring(curPos, semicPos++);
            
            curPos = semicPos;
            semicPos = value.indexOf(";", semicPos);
            if(semicPos < 0) break;
            String nameEnumName = value.substring(curPos, semicPos++);
            
            curPos = semicPos;
            semicPos = value.indexOf(";", semicPos);
            if(semicPos < 0) break;
            String typeName = value.substring(curPos, semicPos++);

            curPos = semicPos;
            semicPos = value.indexOf(";", semicPos);
            if(semicPos < 0) break;
            // For "a;E;T;3;x;y", this field is "3", and semicPos now points at the 'x'.
            int valueLen = Integer.parseInt(value.substring(curPos, semicPos++));

            // Continuing the example, this takes "x;y" whole, and curPos moves to the end of the
            // string, so the loop stops after one pair.
            String dataValue = value.substring(semicPos, semicPos + valueLen);
            curPos = semicPos + valueLen;

            newArray.add(
            	    new CMDbStoreStringNameValuePair(name, nameEnumName, dataValue, typeName));
        }

        // A string with no complete pair gives null, the same as empty input.
        if(newArray.getSize() > 0) {
            return newArray;
        }
        return null;
    }

    public boolean lobIsNull(Object input) {
        // null or zero pairs counts as a null LOB, matching serialize.
        return input == null || ((CMArrayPropertyValue)input).getSize()== 0;
    }
}
