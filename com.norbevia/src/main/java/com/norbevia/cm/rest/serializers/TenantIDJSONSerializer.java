package com.norbevia.cm.rest.serializers;

import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.rest.CMPropertyJSONSerializer;
import com.ibm.json.java.JSONArray;

/**
 *
 * This serializer returns the TenantID value, which is being stored as String
 */
public class TenantIDJSONSerializer implements CMPropertyJSONSerializer
{
    @Override
    public void serialize(JSONArray objArray, Object propValue)
    {
        // The value must be a CMDbStoreString. Exactly one element, the stored string, is
        // appended.
        CMDbStoreString tenantStrId = (CMDbStoreString) propValue;
        objArray.add(tenantStrId.getValue());
    }
}
