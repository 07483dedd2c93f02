/*
 * Holds one typed name/value option and renders it as XML. The name's enum type is not stored
 * here; it is looked up from the owning property at render time. Equality and hashing cover name,
 * value and type.
 */
package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.dbstore.CMDbProperty;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMTypedNameValuePair;

public class CMDbStoreTypedNameValuePair implements CMTypedNameValuePair
{
  private String name_;
  private String value_;
  private String type_;
  
  public CMDbStoreTypedNameValuePair(String name,String value,String type)
  {
    name_ = name;
    value_ = value;
    type_ = type;
  }
  
  public String getName()
  {
    return name_;
  }
  
  public String getValue()
  {
    return value_;
  }
  
  public String getTypeName()
  {
    return type_;
  }
  
  public String getXMLContent(CMProperty prop)
  {
    // The property passed in must be a CMDbProperty. It maps this pair's name to the enum type
    // written into xsi:type, which always gets the cm prefix.
    CMDbProperty property = (CMDbProperty) prop;
    
    StringBuffer buffer= new StringBuffer(1024);
    buffer.append("<name xsi:type=\"cm:");
    buffer.append(property.getNameEnumType(name_));
    buffer.append("\">");
    buffer.append(name_);
    buffer.append("</name>");
    // The value is appended verbatim after the name element.
    buffer.append(value_);
    
    return buffer.toString();
  }
  
  public CMPropertyTypes.Type getType()
  {
    return CMPropertyTypes.BIBUS_RUNOPTION;
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof CMDbStoreTypedNameValuePair))
    {
      return false;
    }
    
    CMDbStoreTypedNameValuePair jobspecpair= (CMDbStoreTypedNameValuePair)obj;
    // All three fields must be non-null on this side for the comparison to complete.
    if(this.name_.equals(jobspecpair.name_)
        && this.value_.equals(jobspecpair.value_)
        && this.type_.equals(jobspecpair.type_) )
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public int hashCode()
  {
    int result = 17;
    // Mirrors equals over name, value and type, counting a null field as 0.
    result = 31 * result + (name_ == null ? 0 : name_.hashCode());
    result = 31 * result + (value_ == null ? 0 : value_.hashCode());
    result = 31 * result + (type_ == null ? 0 : type_.hashCode());
    return result;
  }
  
  /**
   * Value is the only mutable field, yet it feeds equals and hashCode, so changing it while the
   * pair is a hash key moves its bucket.
   */
  public void setValue(String value)
  {
    value_ = value;
  }

}
