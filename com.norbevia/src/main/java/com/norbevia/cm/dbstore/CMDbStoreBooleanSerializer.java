/*
 * Maps boolean properties to and from storage. serialize turns text into a Boolean through
 * CMXMLUtils.parseBooleanAttribute. deserialize turns a stored Boolean into a CMDbStoreString
 * holding its XML text form.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMXMLUtils;

class CMDbStoreBooleanSerializer implements CMDbStoreDataSerializer
{
    public Object serialize(Object value) throws CMException
    {
        if ( value == null || value.getClass() == Boolean.class )
        {
            return value;
        }
        String strValue = value.toString();
        if( strValue.length() == 0 )
        {
            return null;
        }

        try
        {
            // Text the parser rejects becomes Boolean.FALSE rather than an error.
            return ( CMXMLUtils.parseBooleanAttribute( strValue ) ? Boolean.TRUE : Boolean.FALSE );
        }
        catch( CMException e )
        {
            return Boolean.FALSE;
        }
    }

    public Object deserialize(Object value)
    {
        if ( value == null )
        {
            return null;
        }
        return new CMDbStoreString( CMXMLUtils.getBooleanXMLValue( (Boolean)value ) );
    }

    public boolean lobIsNull(Object value)
    {
        // Strings that are blank after trimming count as null, while serialize only checks for
        // length zero.
        return value == null ||
               ( ( value.getClass() == String.class ) &&
                 ( ( (String)value ).trim().length() == 0 ) );
    }
}
