/*
 * Converts a name/value pair to and from its stored form. Serialize yields a two-element array:
 * the name, then the value as compressed UTF-8 bytes. Deserialize rebuilds a
 * CMDbStoreNameValuePair from the name and an input stream of those bytes.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreNameValuePair;
import com.norbevia.cm.properties.CMNameValuePair;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStringUtils;

import java.io.IOException;
import java.io.InputStream;

public class CMDbStoreNameValuePairSerializer
    implements CMDbStoreDataSerializer
{
    public final Object serialize(Object value) throws CMException
    {
        if (value == null)
            return null;
        
        CMNameValuePair nvp = (CMNameValuePair) value;
        byte[] compressedValue = null;
        // Compression is skipped on an Oracle connection that uses the thin driver, so there the
        // second element stays null and only the name is stored.
        if((CMDbConnection.dbms_ != CMDbConnection.DBMS_ORACLE) || 
            !CMDbConnection.getDbmsInfo().getIsThinDriver())
		{
			try
			{
                String nvpValue = nvp.getValue();
                if (nvpValue != null)
                    compressedValue = CMStringUtils.compressUTF8String(nvpValue);
			
			} catch (IOException e)
			{
			}
		}
        return new Object[] { nvp.getName(), compressedValue };
    }

    public final Object deserialize(Object value)
    {
        if (value == null)
            return null;
                
        Object[] values = (Object[]) value;
        String nvpValue = null;
        if (values[1] != null)
        {
            try
            {
                // If decompression throws IOException, the value stays null and the pair is
                // rebuilt with its name alone.
                nvpValue = 
                    CMStringUtils.decompressUTF8String((InputStream)values[1]);
            }
            catch (IOException e)
            {}
        }            
        return new CMDbStoreNameValuePair((String)values[0], nvpValue);
    }
    
    public boolean lobIsNull(Object value)
    {
        CMNameValuePair nvp = (CMNameValuePair) value;
        // A null or empty value counts as a null LOB.
        return (nvp.getValue() == null) || (nvp.getValue().length() == 0);
    }
}
