/*
 * Converts a value to an Integer for storage, enforcing optional lower and upper limits and
 * reporting bad numbers as CMException, and returns stored values as strings on read.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.server.CMException;

public class CMDbStoreIntegerSerializer implements CMDbStoreDataSerializer
{
  public CMDbStoreIntegerSerializer()
  {
  }
  /**
   * A null limit skips that check; the no-argument constructor leaves both limits null, so any int
   * passes.
   */
  public CMDbStoreIntegerSerializer(Integer minValue, Integer maxValue, boolean minExclusive, boolean maxExclusive, String propertyName)
  {
    minValue_=minValue;
    maxValue_=maxValue;
    minExclusive_ = minExclusive;
    maxExclusive_ = maxExclusive;
    propName = propertyName;
  }
  public Object serialize(Object input) throws CMException
  { 
    if (input==null)
      return null;
    Integer result=null;
    try
    {
      // Text that is not a whole number within int range, such as "10.5" or "3000000000", throws
      // NumberFormatException. The catch below reports it as cmBadInteger with the original text.
      result=new Integer(input.toString());
      // An exclusive limit rejects equality too. With maximum 10 exclusive, 10 fails with
      // cmGTMaximumExclusive and 9 passes; with maximum 10 inclusive, 10 passes and 11 fails with
      // cmGTMaximum.
      if (minValue_!=null && 
          (result.intValue()<minValue_.intValue() || (minExclusive_ && result.intValue()==minValue_.intValue()) ) )
        throw new CMException(minExclusive_ ? "cmLTMinimumExclusive" : "cmLTMinimum",
                              new CMException.Parm("Name",  propName),
                              new CMException.Parm("Value", result.toString()),
                              new CMException.Parm("Limit", minValue_.toString()) );
      if (maxValue_!=null && 
          (result.intValue()>maxValue_.intValue() || (maxExclusive_ && result.intValue()==maxValue_.intValue()) ) )
        throw new CMException(maxExclusive_ ? "cmGTMaximumExclusive" : "cmGTMaximum",
                              new CMException.Parm("Name", propName),
                              new CMException.Parm("Value", result.toString()),
                              new CMException.Parm("Limit", maxValue_.toString()));
    }
    catch (NumberFormatException e)
    {
      throw new CMException("cmBadInteger", new CMException.Parm("Value", input.toString()));
    }
    return result;
  }
  public Object deserialize(Object input)
  {
    if( input == null) { 
      return null;
    }
    // Reads hand back the number's text wrapped as a string value.
    return new CMDbStoreString(input.toString());
  }
  public boolean lobIsNull(Object input)
  {
    return input==null;
  }
  Integer minValue_,maxValue_;
  boolean minExclusive_,maxExclusive_;
  private String propName;
}
