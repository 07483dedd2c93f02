package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbProperty;
import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreTypedNameValuePair;
import com.norbevia.cm.properties.CMTypedNameValuePair;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStringUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class which assists in serializing CMTypedNameValuePair objects
 */
public class CMDbStoreTypedNameValuePairSerializer
    implements CMDbStoreDataSerializer
{
    /**
      * Constructor
      * @param prop the property that we belong to
      */
      public CMDbStoreTypedNameValuePairSerializer( CMDbProperty prop )
      {
          property_ = prop;
      }

    /**
     * Serializes the pair as name ID, type ID and compressed value
     */
    public final Object serialize( Object oData )
        throws CMException
    {
        // A null argument fails on getName(); callers must pass a non-null pair.
        CMTypedNameValuePair lobData = (CMTypedNameValuePair)oData;

        String name = lobData.getName();
        String type = lobData.getTypeName();

        if ( name == null ||
             type == null )
        {
            throw new IllegalStateException( "Name and type cannot be null for TypedNameValuePair" );
        }

        byte[] valueBuffer = null;

        // The value is compressed unless the dbms is 2 and the driver is not a thin driver
        if ( CMDbConnection.dbms_ != CMDbConnection.DBMS_ORACLE ||
             CMDbConnection.getDbmsInfo().getIsThinDriver() == true )
        {
            try
            {
                // A compression failure leaves the value slot null rather than failing the write.
                valueBuffer = CMStringUtils.compressUTF8String( lobData.getValue() );
            }
            catch ( IOException e )
            {
            }
        }

        short nameOrdinal = property_.getNameEnumID( name );
        if ( nameOrdinal == -1 )
            throw new CMException( "cmBadPropValue", new CMException.Parm( "Value", name ) );
        short typeOrdinal = property_.getTypeEnumID( type );
        if ( typeOrdinal == -1 )
            throw new CMException( "cmBadPropValue", new CMException.Parm( "Value", type ) );

        // Slot order is name ID, type ID, value; deserialize reads the same positions.
        Object[] objects = new Object[] { new Short( nameOrdinal ), new Short( typeOrdinal ), valueBuffer };

        return objects;
    }

    public final Object deserialize( Object oData )
    {
        Object[] objects = (Object[])oData;
        short nameOrdinal = ((Short)objects[0]).shortValue();
        short valueOrdinal = ((Short)objects[1]).shortValue();
        String name = property_.getNameEnumString( nameOrdinal );
        String type = property_.getTypeEnumString( valueOrdinal );
        String value = null;

        try
        {
            // The third slot must be an InputStream of compressed UTF-8; on failure the value
            // stays null.
            value = CMStringUtils.decompressUTF8String( (InputStream) objects[2] );
        }
        catch ( IOException e )
        {
        }

        return new CMDbStoreTypedNameValuePair( name, value, type );
    }

    /**
      * Determines if the LOB is null
      *
      * @param oValue the value to check
      * @return true if the LOB is null
      */
      public boolean lobIsNull( Object oValue )
      {
          CMTypedNameValuePair pair = (CMTypedNameValuePair)oValue;
          // An empty value counts as null; a null pair or value throws.
          return pair.getValue().length() == 0;
      }

      /** Handles to the property that we belong to */
      private CMDbProperty property_;
}
