/*
 * Indexes a single string property by the toString of its CMDbStoreString value, so the index
 * stores plain text.
 */
package com.norbevia.cm.search.indexing.jsonSerializers;

import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;

public class StringSerializer implements JSONSerializer {
    @Override
    public Object getJSON(CMObjectClass objClass, CMProperty prop, Object value) {
        return ((CMDbStoreString) value).toString();
    }
}
