/*
 * Reuses the storage and XML handling of CMDbStoreFaultDetailArray and differs only in reporting
 * the string-map-entry array type.
 */
package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMPropertyTypes;

public class CMDbStoreStringMapEntryArray extends CMDbStoreFaultDetailArray 
{

   public CMDbStoreStringMapEntryArray(int size, String makeXML)
   {
       super(size, makeXML);
   }

   public CMPropertyTypes.Type getType()
   {
      return CMPropertyTypes.BIBUS_STRINGMAPENTRYARRAY;
   }
}
