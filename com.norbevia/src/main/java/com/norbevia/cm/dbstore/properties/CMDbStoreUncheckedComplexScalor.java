/*
 * Wraps a complex scalar property whose XML is already a string. Every accessor returns that text
 * unchanged, and the type is stored alongside it.
 */
package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMUncheckedComplexScalor;

public class CMDbStoreUncheckedComplexScalor implements CMUncheckedComplexScalor
{
  public String value_;
  public CMPropertyTypes.Type type_;
  public CMDbStoreUncheckedComplexScalor()
  {
  }

  public CMDbStoreUncheckedComplexScalor(CMPropertyTypes.Type type,  String value)
  {
    type_ = type;
    value_ = value;
  }
  public CMPropertyTypes.Type getType()
  {
    return type_;
  }

  public String getXMLContent(CMProperty prop)
  {
    return value_;
  }
  
  public String getXMLContent()
  {
    return value_;
  }
  
  public String getValue()
  {
    // Goes through toString, so both return the stored text. They return null when the no-argument
    // constructor was used and value_ was never set.
    return this.toString();
  }
  
  public String toString()
  {
    return value_;
  }

}
