package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreUncheckedComplexScalor;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.Reader;

/**
 * Class which assists in serializing CMDbStoreUncheckedComplexScalor objects
 */
public class CMDbStoreUncheckedComplexScalorSerializer
    implements CMDbStoreDataSerializer
{
    /**
      * Constructor
      * @param type the property type of the value
      */
      public CMDbStoreUncheckedComplexScalorSerializer( Object type )
      {
          type_ = (CMPropertyTypes.Type)type;
      }

    /**
     * Serializes the value as its string form, or null if empty
     */
    public Object serialize( Object oData )
        throws CMException
    {
        if (oData == null)
            return null;

        String string = oData.toString();
        // An empty string is stored as null, so empty and absent values read back alike.
        if (string.length() == 0)
            return null;

        return string;
    }

    public Object deserialize( Object oData )
    {
        if (oData == null)
            return null;

        String string = null;

        if (oData instanceof Reader)
        {
            try
            {
                // A read failure returns null instead of an empty value.
                string = CMStreamUtils.readReaderIntoString((Reader)oData);
            }
            catch( IOException e )
            {
                return null;
            }
        }
        else
        {
            string = oData.toString();
        }

        if (string == null)
            return null;

        // A non-Reader value is wrapped using its toString() form.
        return new CMDbStoreUncheckedComplexScalor(type_, string);
    }

    /**
      * Determines if the LOB is null
      *
      * @param oValue the value to check
      * @return true if the LOB is null
      */
      public boolean lobIsNull( Object oValue )
      {
          // Mirrors serialize: an empty string form counts as null.
          return oValue == null ||
                 oValue.toString().length() == 0;
      }

      /** The property type of the value */
      private CMPropertyTypes.Type type_ = null;
}
