/*
 * Wraps an array property whose XML is already rendered as one string. It returns that text
 * unchanged, together with a stored type and item count.
 */
package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMUncheckedArray;

public class CMDbStoreUncheckedArray implements CMUncheckedArray
{

  public String value_;
  public int number_;
  public CMPropertyTypes.Type type_;
  public CMDbStoreUncheckedArray()
  {
  }
  public CMDbStoreUncheckedArray(CMPropertyTypes.Type arrayType, int numberOfItems, String value)
  {
    type_ = arrayType;
    // The count is taken as given and never checked against the content of value, so getSize
    // reports whatever the caller supplied.
    number_ = numberOfItems;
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

  public int getSize()
  {
    return number_;
  }

}
