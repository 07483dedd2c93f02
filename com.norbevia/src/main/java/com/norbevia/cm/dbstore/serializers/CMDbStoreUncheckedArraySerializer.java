package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreUncheckedArray;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStringUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class which assists in serializing CMDbStoreUncheckedArray objects
 */
public class CMDbStoreUncheckedArraySerializer
    implements CMDbStoreDataSerializer
{
    /**
      * Constructor
      * @param arrayType the property type of the array
      */
      public CMDbStoreUncheckedArraySerializer( Object arrayType )
      {
          type_ = (CMPropertyTypes.Type)arrayType;
      }

    /**
     * Serializes the array as a compressed "size;xmlContent" string
     */
    public final Object serialize( Object oData )
        throws CMException
    {
        Object retVal = null;
        CMDbStoreUncheckedArray lobData = (CMDbStoreUncheckedArray)oData;

        if ( lobData == null )
            return retVal;

        StringBuffer arrayBuffer = new StringBuffer( 1024 );

        // The size is stored ahead of the XML, e.g. 3 elements give "3;<xml>", so it is known
        // without parsing the XML.
        arrayBuffer.append( lobData.getSize() );
        arrayBuffer.append( ';' );
        arrayBuffer.append( lobData.getXMLContent() );

        CMDbStoreStringCompressingSerializer stringSerializer = new CMDbStoreStringCompressingSerializer();

        // The combined string is compressed through the string-compressing serializer.
        return stringSerializer.serialize( arrayBuffer.toString() );
    }

    public final Object deserialize( Object oData )
    {
        if ( oData == null )
            return null;

        String dataString = null;

        try
        {
            // A decompression failure leaves dataString null, and null is returned.
            dataString = CMStringUtils.decompressUTF8String( (InputStream) oData );
        }
        catch( IOException e ) { }

        if ( dataString == null )
            return null;

        // Only the first semicolon separates the size, so the XML may contain semicolons.
        int semicPos = dataString.indexOf( ';' );
        if ( semicPos < 0 )
            return null;

        // A non-numeric size prefix throws NumberFormatException.
        int arraySize = Integer.parseInt( dataString.substring( 0, semicPos ) );

        return new CMDbStoreUncheckedArray( type_, arraySize, dataString.substring( semicPos+1 ) );
    }

    /**
      * Determines if the LOB is null
      *
      * @param oValue the value to check
      * @return true if the LOB is null
      */
      public boolean lobIsNull( Object oValue )
      {
          CMDbStoreUncheckedArray array = (CMDbStoreUncheckedArray)oValue;
          return array == null ||
                 array.getSize() == 0;
      }

      /** The property type of the array */
      private CMPropertyTypes.Type type_ = null;
}
