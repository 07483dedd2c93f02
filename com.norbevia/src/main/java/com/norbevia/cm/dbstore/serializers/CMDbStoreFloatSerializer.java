/*
 * Checks a double against optional lower and upper limits before storing it, and returns stored
 * values as strings.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.server.CMException;

public class CMDbStoreFloatSerializer implements CMDbStoreDataSerializer
{
  public CMDbStoreFloatSerializer()
  {
  }
  /**
   * Either limit may be null, which disables that check; the no-argument constructor leaves both
   * null.
   */
  public CMDbStoreFloatSerializer(Double minValue, Double maxValue, boolean minExclusive, boolean maxExclusive, String propertyName)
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
    // Parsing uses the input's text, so any object whose toString is a number is accepted. Text
    // that is not a number throws NumberFormatException, which is not converted to a CMException.
    Double result=new Double(input.toString()); 
    // An exclusive limit also rejects equality and picks the exclusive message key. With minimum 0
    // exclusive, 0 fails with cmLTMinimumExclusive while 0.1 passes; with minimum 0 inclusive, 0
    // passes.
    if (minValue_!=null && (result<minValue_ || (minExclusive_ && result.doubleValue()==minValue_.doubleValue()) ) )
      throw new CMException(minExclusive_ ? "cmLTMinimumExclusive" : "cmLTMinimum",
                            new CMException.Parm("Name",  propName),
                            new CMException.Parm("Value", result.toString()),
                            new CMException.Parm("Limit", minValue_.toString()));
    if (maxValue_!=null && (result>maxValue_ || (maxExclusive_ && result.doubleValue()==maxValue_.doubleValue()) ) )
      throw new CMException(maxExclusive_ ? "cmGTMaximumExclusive" : "cmGTMaximum",
                            new CMException.Parm("Name",  propName),
                            new CMException.Parm("Value", result.toString()),
                            new CMException.Parm("Limit", maxValue_.toString()));
    return result;
  }
  public Object deserialize(Object input)
  {
    if( input == null) { 
      return null;
    }
    // Reads return the stored number as a string value, not as a Double.
    return new CMDbStoreString(input.toString());
  }
  public boolean lobIsNull(Object input)
  {
    return input==null;
  }
  Double minValue_,maxValue_;
  boolean minExclusive_,maxExclusive_;
  private String propName;
}
