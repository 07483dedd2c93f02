/*
 * Keeps an ordered list of named references for an array property and renders each one by index
 * through CMPropertyTypeRender.
 */
package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypeRender;
import com.norbevia.cm.properties.CMPropertyTypes;

import java.util.ArrayList;

public class CMNamedReferenceArray implements CMArrayPropertyValue
{
  protected ArrayList<CMNamedReference> references_ = new ArrayList<CMNamedReference>();

  public CMPropertyTypes.Type getType()
  {
    return null;
  }

  public int getSize()
  {
    return references_.size();
  }

  public String getXMLItemContent(int index, CMProperty prop, int nTabs)
  {
    // Passes the caller's indentation depth straight to the renderer.
    return CMPropertyTypeRender.renderNamedReferenceAsXML( getReference(index),prop,nTabs);
  }

  public Object getItem(int index)
  {
    return references_.get(index);
  }

  public void add(Object item)
  {
    // The cast makes items of any other type fail with ClassCastException here, when they are
    // added, rather than later when they are read.
    references_.add((CMNamedReference)item);
  }

  public Object removeItem(int i)
  {
    return references_.remove(i);
  }

  public CMNamedReference getReference(int index)
  {
    return references_.get(index);
  }

}
