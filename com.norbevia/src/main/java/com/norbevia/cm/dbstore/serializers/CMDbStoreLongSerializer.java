/*
 * Validates input as a Long against optional lower and upper limits before it is stored, and
 * returns stored values as string values on read.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.server.CMException;

public class CMDbStoreLongSerializer implements CMDbStoreDataSerializer
{
  /**
   * This is the only constructor, so callers must always pass the limits, either of which may be
   * null to skip that check.
   */
  public CMDbStoreLongSerializer(Long minValue, Long maxValue, boolean minExclusive, boolean maxExclusive, String propertyName)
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
    Long result=null;
    try
    { 
      // Text outside the long range, such as "9223372036854775808", or with a fraction fails
      // parsing and is reported by the catch below as cmBadIntegerProp.
      result=new Long(input.toString());
      // Equality fails only when the limit is exclusive. Minimum 5 exclusive rejects 5 with
      // cmLTMinimumExclusive; minimum 5 inclusive accepts 5 and rejects 4 with cmLTMinimum.
      if (minValue_!=null && (result<minValue_ || (minExclusive_ && result.longValue()==minValue_.longValue()) ) )
        throw new CMException(minExclusive_ ? "cmLTMinimumExclusive" : "cmLTMinimum",
                              new CMException.Parm("Name",  propName),
                              new CMException.Parm("Value", result.toString()),
                              new CMException.Parm("Limit", minValue_.toString()));
      if (maxValue_!=null && (result>maxValue_ || (maxExclusive_ && result.longValue()==maxValue_.longValue()) ) )
        throw new CMException(maxExclusive_ ? "cmGTMaximumExclusive" : "cmGTMaximum",
                              new CMException.Parm("Name",  propName),
                              new CMException.Parm("Value", result.toString()),
                              new CMException.Parm("Limit", maxValue_.toString()));
    }
    catch (NumberFormatException e)
    {
      throw new CMException("cmBadIntegerProp", new CMException.Parm("Value", input.toString()));
    }
    return result;
  }
  public Object deserialize(Object input)
  {
    if( input == null) { 
      return null;
    }
    return new CMDbStoreString(input.toString());
  }
  public boolean lobIsNull(Object input)
  {
    return input == null;
  }
  Long minValue_,maxValue_;
  boolean minExclusive_,maxExclusive_;
  private String propName;
}
