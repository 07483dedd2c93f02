/*
 * Copies a CMDbStoreStringArray value into the JSON array, one string per item in index order,
 * using each item's toString.
 */
package com.norbevia.cm.rest.serializers;

import com.norbevia.cm.dbstore.properties.CMDbStoreStringArray;
import com.norbevia.cm.rest.CMPropertyJSONSerializer;
import com.ibm.json.java.JSONArray;

public class UserCapabilitiesJSONSerializer implements CMPropertyJSONSerializer
{
    @Override
    public void serialize(JSONArray objArray, Object propValue)
    {
        CMDbStoreStringArray value = (CMDbStoreStringArray) propValue;
        for ( int i = 0; i < value.getSize(); i++)
        {
            // A null item throws NullPointerException here.
            String s = value.getItem( i).toString();
            objArray.add(s);
        }
    }
}
