/*
 * Appends each string of a CMDbStorePermissions value to the supplied JSON array in index order; a
 * value of any other type makes the cast throw.
 */
package com.norbevia.cm.rest.serializers;

import com.norbevia.cm.dbstore.properties.CMDbStorePermissions;
import com.norbevia.cm.rest.CMPropertyJSONSerializer;
import com.ibm.json.java.JSONArray;

public class PermissionsJSONSerializer implements CMPropertyJSONSerializer
{
    @Override
    public void serialize(JSONArray objArray, Object propValue)
    {
        CMDbStorePermissions value = (CMDbStorePermissions) propValue;
        // A size of zero leaves objArray untouched.
        for ( int i = 0; i < value.getSize(); i++)
        {
            String s = value.getString( i);
            objArray.add(s);
        }
    }
}
