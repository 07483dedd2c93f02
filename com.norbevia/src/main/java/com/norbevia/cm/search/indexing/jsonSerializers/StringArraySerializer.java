/*
 * Indexes a string array property as a JSON array holding each item's toString in source order; an
 * empty array yields an empty JSON array.
 */
package com.norbevia.cm.search.indexing.jsonSerializers;

import com.norbevia.cm.dbstore.properties.CMDbStoreStringArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.ibm.json.java.JSONArray;

public class StringArraySerializer implements JSONSerializer {
    @Override
    public Object getJSON(CMObjectClass objClass, CMProperty prop, Object value) {
        CMDbStoreStringArray array = (CMDbStoreStringArray) value;
        JSONArray json = new JSONArray();
        for (int i = 0; i < array.getSize(); i++) {
            json.add(array.getItem(i).toString());
        }
        return json;
    }
}
