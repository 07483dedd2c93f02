/*
 * Stores a fault detail array as compressed text. serialize builds "count;xml" from the array's
 * size and XML content and hands it to the string-compressing serializer. deserialize decompresses
 * a UTF-8 InputStream, splits at the first ';' and rebuilds the array from the count and the
 * remaining XML.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreFaultDetailArray;
import com.norbevia.cm.properties.CMFaultDetailArray;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStringUtils;

import java.io.IOException;
import java.io.InputStream;

public class CMDbStoreFaultDetailArraySerializer implements CMDbStoreDataSerializer
{
  public final Object serialize(Object input) throws CMException
  {
    if (input ==null )
    {
      return null; 
    }

    CMDbStoreFaultDetailArray array = (CMDbStoreFaultDetailArray)input;

    StringBuffer buffer = new StringBuffer(1024);

    buffer.append(array.getSize());
    buffer.append(";");
    buffer.append(array.getXMLContent());

    CMDbStoreStringCompressingSerializer stringCompressingSerializer = new CMDbStoreStringCompressingSerializer();
    return stringCompressingSerializer.serialize(buffer.toString());
  }
  public final Object deserialize(Object input)
  {
    if (input == null) { return null; }
    
    String decompressedValue = null;
    
    try  {
      // The input must be an InputStream; an IOException is swallowed and leads to a null result.
      decompressedValue = CMStringUtils.decompressUTF8String((InputStream)input);
    }
    catch (IOException ioe) { /* do nothing */ }
    
    if (decompressedValue == null) { return null; }
    
    int semiPos = decompressedValue.indexOf( ";");
    if (semiPos < 0) { return null;}
    
    // Only the first ';' is used, so any ';' inside the XML is kept: "2;<a/>" gives count 2 and
    // content "<a/>".
    int number = Integer.parseInt(decompressedValue.substring(0,semiPos));
    
    return new CMDbStoreFaultDetailArray (number,decompressedValue.substring(semiPos+1));
  }

  public boolean lobIsNull(Object input)
  {
    return (  input ==null
            ||  ((CMFaultDetailArray)input).getSize() == 0
           );
  }
}
