/*
 * Appends the search path of each object reference in an identity value, read as a
 * CMDbStoreBaseClassArray, to the JSON array in index order.
 */
package com.norbevia.cm.rest.serializers;

import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.rest.CMPropertyJSONSerializer;
import com.ibm.json.java.JSONArray;

public class IdentityJSONSerializer implements CMPropertyJSONSerializer
{
    @Override
    public void serialize(JSONArray objArray, Object propValue)
    {
        // A value of any other type fails here with ClassCastException.
        CMDbStoreBaseClassArray identity = (CMDbStoreBaseClassArray) propValue;
        // A size of zero adds nothing.
        for ( int i = 0; i < identity.getSize(); i++)
        {
            CMObjectReference ref = identity.getReference(i);
            objArray.add(ref.getSearchPath());
        }
    }
}
