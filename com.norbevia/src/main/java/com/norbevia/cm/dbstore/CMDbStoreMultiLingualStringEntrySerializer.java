/*
 * Converts multilingual string entries to and from a stored form. A plain String passes through
 * unchanged, and a localized string becomes a four-element array: locale id, value, default flag
 * and an optional mapped locale id. deserialize reads that array back in the same positions.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.server.CMException;

/**
 * Used for serialization of a multilingual string entry.
 *
 */
class CMDbStoreMultiLingualStringEntrySerializer implements CMDbStoreDataSerializer
{
    public Object serialize( Object mString )
        throws CMException
    {
        if ( mString.getClass() == String.class )
            return mString.toString();
        CMDbStoreLocalizedString mStr = (CMDbStoreLocalizedString)mString;
        CMDbStoreStringLocale locale = (CMDbStoreStringLocale)mStr.getLocale();
        // Slot 3 holds the mapped locale id only when the string is the default for its mapped
        // locale, and null otherwise. deserialize turns that slot back into a flag by testing it
        // against null.
        return new Object[] { new Short( locale.getInternalID() ),
                              mStr.getValue(),
                              mStr.isDefault() ? Boolean.TRUE : Boolean.FALSE,
                              mStr.isDefaultForMappedLocale() ? new Short( locale.getMappedID() ) : null
                          };
    }

    public boolean lobIsNull( Object lob )
    {
        // Every value is reported as non-null.
        return false;
    }

    public Object deserialize( Object data )
    {
        if ( data == null )
            return null;
        if ( data.getClass() == String.class )
            return new CMDbStoreString( data.toString() );
        Object[] dataArray = (Object[])data;
        // An array whose value slot is null yields no entry at all.
        if ( dataArray[1] == null )
            return null;
        return new CMDbStoreLocalizedString( CMDbStoreStringLocales.findLocale( ((Short)dataArray[0]).shortValue() ),
                                             dataArray[1].toString(),
                                             ((Boolean)dataArray[2]).booleanValue(),
                                             dataArray[3] != null
                                           );
    }

}
