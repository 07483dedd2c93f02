/*
 * Converts an array of typed name/value pairs to and from a single string for storage, replacing
 * each name and type name with a short ordinal looked up through the owning property. serialize
 * writes every pair as name ordinal, type ordinal, value length and value, separated by
 * semicolons, with nothing between one entry and the next. deserialize accepts a string or a
 * Reader and walks the text entry by entry, using each length prefix to find where the value ends.
 * Both directions depend on property_ mapping names and types to the same ordinals. An empty array
 * is stored as null, and empty text reads back as null.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbProperty;
import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreTypedNameValuePair;
import com.norbevia.cm.dbstore.properties.CMDbStoreTypedNameValuePairArray;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.properties.CMTypedNameValuePair;
import com.norbevia.cm.properties.CMTypedNameValuePairArray;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.Reader;

/**
 * Class which assists in serializing arrays of CMTypedNameValuePair objects
 */
public class CMDbStoreTypedNameValuePairArraySerializer
    implements CMDbStoreDataSerializer
{
    /**
      * Constructor
      * @param prop the property that we belong to
      */
      public CMDbStoreTypedNameValuePairArraySerializer( CMDbProperty prop )
      {
          // The property supplies the name and type ordinal mappings used in both directions.
          property_ = prop;
      }

    /**
     * Serializes the pairs as "nameID;typeID;valueLength;value" entries
     */
    public final Object serialize( Object oData )
        throws CMException
    {
        Object retVal = null;
        CMTypedNameValuePairArray lobData = (CMTypedNameValuePairArray)oData;

        // A null or empty array serializes to null, which agrees with lobIsNull treating both as
        // null.
        if ( lobData != null &&
             lobData.getSize() != 0 )
        {
            StringBuffer arrayBuffer = new StringBuffer( 1024 );
            int arraySize = lobData.getSize();
            for ( int i = 0 ; i != arraySize ; i++ )
            {
                CMTypedNameValuePair pair = lobData.getPair( i );
                String name = pair.getName();
                String type = pair.getTypeName();
                if ( name == null ||
                     type == null )
                {
                    throw new IllegalStateException( "Name and type cannot be null for TypedNameValuePair" );
                }
                // An ordinal of -1 means the property does not know the name; the pair is rejected
                // instead of writing an ordinal that could not be read back.
                short nameOrdinal = property_.getNameEnumID( name );
                if ( nameOrdinal == -1 )
                    throw new CMException( "cmBadPropValue", new CMException.Parm( "Value", name ) );
                short typeOrdinal = property_.getTypeEnumID( type );
                if ( typeOrdinal == -1 )
                    throw new CMException( "cmBadPropValue", new CMException.Parm( "Value", type ) );
                arrayBuffer.append( nameOrdinal );
                arrayBuffer.append( ';' );
                arrayBuffer.append( typeOrdinal );
                arrayBuffer.append( ';' );
                // The length prefix lets values contain semicolons: name ordinal 3, type ordinal 1
                // and value "a;b" give "3;1;3;a;b". Reading takes exactly three characters after
                // the third semicolon, so the inner semicolon is not taken as a delimiter.
                arrayBuffer.append( pair.getValue().length() );
                arrayBuffer.append( ';' );
                arrayBuffer.append( pair.getValue() );
            }
            retVal = arrayBuffer.toString();
        }

        return retVal;
    }

    public final Object deserialize( Object oData )
    {
        if ( oData == null )
            return null;

        String dataString = null;

        if ( oData instanceof Reader )
        {
            try
            {
                // If reading fails, the exception is dropped and dataString stays null, so the
                // method returns null.
                dataString = CMStreamUtils.readReaderIntoString( (Reader) oData );
            }
            catch( IOException e ) { }
        }
        else
        {
            dataString = oData.toString();
        }

        if ( dataString == null ||
             dataString.length() == 0 )
        {
            return null;
        }

        CMDbStoreTypedNameValuePairArray newArray = new CMDbStoreTypedNameValuePairArray();
        int startPos = 0;

        int stringLength = dataString.length();
        while ( startPos < stringLength )
        {
            // Get the first item, up to the next semicolon
            int semicPos = dataString.indexOf( ";", startPos );
            // This check and the two below stop parsing at a tail that lacks the next delimiter,
            // keeping the pairs already read.
            if ( semicPos < 0 )
                break;

            String substring = dataString.substring( startPos, semicPos );
            short nameOrdinal = Short.parseShort( substring );
            startPos = ++semicPos;

            // Get the second item, up to the next semicolon
            semicPos = dataString.indexOf( ";", startPos );
            if ( semicPos < 0 )
                break;

            substring = dataString.substring( startPos, semicPos );
            short dataTypeOrdinal = Short.parseShort( substring );
            startPos = ++semicPos;

            // Get the third item, up to the next semicolon
            semicPos = dataString.indexOf( ";", startPos );
            if ( semicPos < 0 )
                break;

            substring = dataString.substring( startPos, semicPos );
            int quickLength = Integer.parseInt( substring );
            startPos = ++semicPos;

            // The value is the next quickLength characters
            String value = dataString.substring( startPos, startPos + quickLength );
            // No separator follows a value, so startPos now points directly at the next entry's
            // name ordinal.
            startPos += quickLength;
            String name = property_.getNameEnumString( nameOrdinal );
            String typeName = property_.getTypeEnumString( dataTypeOrdinal );

            // Create a new pair and chuck it on the array
            newArray.add( new CMDbStoreTypedNameValuePair( name, value, typeName ) );
        }

        // Text that yields no pairs comes back as null, matching how an empty array is serialized.
        if ( newArray.getSize() > 0 )
            return newArray;

        return null;
    }

    /**
      * Determines if the LOB is null
      *
      * @param oValue the value to check
      * @return true if the LOB is null
      */
      public boolean lobIsNull( Object oValue )
      {
          // An empty array counts as a null LOB, the same case for which serialize returns null.
          return oValue == null ||
                 ((CMArrayPropertyValue)oValue).getSize() == 0;
      }

      /** Handles to the property that we belong to */
      private CMDbProperty property_;
}
