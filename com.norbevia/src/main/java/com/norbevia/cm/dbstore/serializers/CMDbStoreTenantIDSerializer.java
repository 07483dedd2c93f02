package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multitenancy.TenantRegistry;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;

/**
 * This class is to enable domain names to be stored as integer tenant IDs
 * rather than strings.
 */
public class CMDbStoreTenantIDSerializer
        implements CMDbStoreDataSerializer
{
    /**
     * Intended to convert a tenant ID from {@link String} to {@link Integer}
     * {@inheritDoc}
     */
    public Object serialize( Object oData )
        throws CMException
    {
        // Converts a string tenant ID to an int tenant ID
        //

        Object serializedData;
        CMStore store = CMExecutionContext.get().getStore();
        TenantRegistry tenantRegistry = store.getTenantRegistry();

        // A null tenant is looked up as the empty string, so serialize always returns an Integer
        // and never null.
        if (null == oData)
            oData = "";

        String stringTenantID = oData.toString();

        // The registry decides the integer for each string; the false flag is passed through
        // unchanged.
        int tenantIntegerID = tenantRegistry.getTenantIdIntFromString(stringTenantID, false);

        serializedData = new Integer (tenantIntegerID);

        return serializedData;
    }

    /**
     * Intended to convert a tenant ID from {@link Integer} to {@link String}
     * {@inheritDoc}
     */
    public Object deserialize( Object oData )
    {
        // Converts an int tenant ID back to a string tenant ID
        //

        Object deserializedData;
        String stringTenantID = "";
        CMStore store = null;

        // A missing store is logged rather than thrown, so reading a row never fails here; the
        // result is then the empty string.
        try
        {
            store = CMExecutionContext.get().getStore();
        }
        catch (CMException e)
        {
            CMIndications.logException(e);
        }

        if (null != store)
        {
            TenantRegistry tenantRegistry = store.getTenantRegistry();

            // Values of any other type, including null, deserialize to the empty string.
            if (oData instanceof java.lang.Integer)
            {
                int intData = (Integer)oData;
                stringTenantID = tenantRegistry.getTenantIdStringFromInt(intData);
            }
        }

        // The result is always a String, empty if no tenant ID could be resolved
        deserializedData = stringTenantID;

        return deserializedData;
    }

    /**
      * Determines if the LOB is null
      * @param oValue the value to check
      * @return true if the LOB is null
      */
      public boolean lobIsNull( Object oValue )
      {
          return oValue == null;
      }
}
