/*
 * Pairs a localized name array with an array of referenced objects. Full XML rendering is
 * delegated to CMPropertyTypeRender, while getXMLNameContent renders only the names as indented
 * item elements.
 */
package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypeRender;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMPropertyValue;

public class CMNamedReference implements CMPropertyValue
{
  protected CMDbStoreLocalizedStringArray name_;
  protected CMDbStoreBaseClassArray objects_;
  
  public CMNamedReference(CMDbStoreLocalizedStringArray name,CMDbStoreBaseClassArray objects)
  {
    name_ = name;
    objects_ = objects;
  }

  public CMPropertyTypes.Type getType()
  {
    return null;
  }

  public String getXMLContent(CMProperty property)
  {
    // Renders at zero indentation; the two-argument overload lets the caller choose the depth.
    return CMPropertyTypeRender.renderNamedReferenceAsXML(this,property,0);
  }

  public String getXMLContent(CMProperty prop, int nTabs)
  {
    return CMPropertyTypeRender.renderNamedReferenceAsXML(this,prop,nTabs);
  }

  public CMLocalizedStringArray getName()
  {
    return name_;
  }
  
  public CMBaseClassArray getObjects()
  {
    return objects_;
  }
  
  public String getXMLNameContent(String biBusType,int tab)
  {
    StringBuilder buffer = new StringBuilder();

    // Each name becomes a cm-typed item element whose content sits one tab deeper. For example,
    // tab 1 gives a one-tab opening tag, a two-tab content line and a one-tab closing tag, each
    // ending in CRLF. No names gives an empty string.
    for(int i=0; i<name_.getSize(); i++)
    {
      addTabs(tab,buffer);
      buffer.append("<item xsi:type=\"");
      buffer.append("cm");
      buffer.append(":");
      buffer.append(biBusType);
      buffer.append("\">");
      buffer.append("\r\n");
      
      addTabs(tab+1,buffer);
      buffer.append(name_.getXMLItemContent(i));
      buffer.append("\r\n");
      
      addTabs(tab,buffer);
      buffer.append("</item>");
      buffer.append("\r\n");
    }
    return buffer.toString();
  }

  private void addTabs(int numOfTabs, StringBuilder buffer)
  {
    // Appends numOfTabs tab characters; zero or a negative count appends nothing.
    for (int i = 0; i < numOfTabs; i++) 
    {
      buffer.append('\t');
    }
  }
}
