/*
 * Stores a name/value pair as a plain two-element string array, name then value, with no
 * compression, and rebuilds a CMDbStoreNameValuePair from that array.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreNameValuePair;
import com.norbevia.cm.properties.CMNameValuePair;
import com.norbevia.cm.server.CMException;

public class CMDbStoreOldNameValuePairSerializer
    implements CMDbStoreDataSerializer
{
    public final Object serialize(Object value) throws CMException
    {
        if (value == null)
            return null;
        
        CMNameValuePair nvp = (CMNameValuePair) value;
        // Deserialize reads index 0 as the name and index 1 as the value, so this order must not
        // change.
        return new String[] { nvp.getName(), nvp.getValue() };
    }
    
    public final Object deserialize(Object value)
    {
        if (value == null)
            return null;
                
        String[] values = (String[]) value;
        return new CMDbStoreNameValuePair(values[0], values[1]);
    }
    
    public boolean lobIsNull(Object value)
    {
        CMNameValuePair nvp = (CMNameValuePair) value;
        // An empty value string counts as a null LOB.
        return (nvp.getValue().length() == 0);
    }
}
