/*
 * Holds one name/value option whose name carries an enum type name, and renders it as an XML
 * fragment: a typed name element followed by the value text. The xsi:type prefix depends on the
 * type string, and a second renderer leaves the prefix out. Equality and hashing use all four
 * fields, so pairs can be compared or used as hash keys.
 */
package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMStringNameValuePair;

public class CMDbStoreStringNameValuePair implements CMStringNameValuePair
{
  private String name_;
  private String nameEnumName_;
  private String value_;
  private String type_;
  
  public CMDbStoreStringNameValuePair(String name,String nameEnumName,String value,String type)
  {
    name_ = name;
    nameEnumName_ = nameEnumName;
    value_ = value;
    type_ = type;
  }

  public String getName()
  {
    return name_;
  }
  
  public String getNameEnumName()
  {
    return nameEnumName_;
  }
  
  public String getValue()
  {
    return value_;
  }
  
  public void setValue(String val)
  {
    value_ = val;
  }
  
  public String getTypeName()
  {
    return type_;
  }
  
  public String getXMLContent(CMProperty prop)
  {
    StringBuffer buffer= new StringBuffer(1024);
	buffer.append("<name xsi:type=\"");
    
    String prefix;
    // Types beginning with genericOption get the xsd prefix and all others get cm. For example,
    // enum name runOptionEnum with type genericOptionX gives xsi:type="xsd:runOptionEnum".
    if ( type_.startsWith("genericOption") ) {
      prefix = "xsd";
    }
    else {
      prefix = "cm";
    }
    
	buffer.append(prefix);
	buffer.append(":");
	buffer.append(nameEnumName_);	
	buffer.append("\">");
	buffer.append(name_);
	buffer.append("</name>");
	// The value follows the closing name tag verbatim, so any markup it holds becomes part of the
	// fragment.
	buffer.append(value_);
	
	return buffer.toString();
  }

  /**
   * This method is duplicate of getXMLContent(CMProperty prop) method, 
   * except that no namespace prefix is added to the xsi:type in this method.
   *
   * @param prop
   * @return xml content
   */
  public String getXMLContentWithoutNSPrefix(CMProperty prop)
  {
    StringBuffer buffer= new StringBuffer(1024);
  buffer.append("<name xsi:type=\"");
  buffer.append(nameEnumName_);  
  buffer.append("\">");
  buffer.append(name_);
  buffer.append("</name>");
  buffer.append(value_);
  
  return buffer.toString();
  }

  
  public CMPropertyTypes.Type getType()
  {
    // Reports the run-option type whatever the type string holds.
    return CMPropertyTypes.BIBUS_RUNOPTION;
  }

  public boolean equals(Object obj)
  {
    //If obj is not a CMDbStoreStringNameValuePair, then they are not equal
    if (!(obj instanceof CMDbStoreStringNameValuePair))
    {
      return false;
    }
    
    CMDbStoreStringNameValuePair npvp2 = (CMDbStoreStringNameValuePair)obj;
    // Every field is compared with equals, so all four must be non-null on this instance for the
    // comparison to complete.
    return (name_.equals(npvp2.name_) &&
            nameEnumName_.equals(npvp2.nameEnumName_) &&
            value_.equals(npvp2.value_) &&
            type_.equals(npvp2.type_) );
  }

  public int hashCode()
  {
    // Combines the four fields in the same order as equals, using the 17/31 scheme with a null
    // field counted as 0, so equal pairs hash alike.
    int result = 17;
    result = 31 * result + (name_ == null ? 0 : name_.hashCode());
    result = 31 * result + (nameEnumName_ == null ? 0 : nameEnumName_.hashCode());
    result = 31 * result + (value_ == null ? 0 : value_.hashCode());
    result = 31 * result + (type_ == null ? 0 : type_.hashCode());
    return result;
  }
}
