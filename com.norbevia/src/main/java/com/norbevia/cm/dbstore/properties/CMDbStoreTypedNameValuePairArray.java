/*
 * Keeps an ordered list of name/value pairs for a run-option array property. The list holds typed
 * pairs, string pairs that store their own enum type name, or any object added directly. Items are
 * read back by index and rendered one at a time through their own getXMLContent.
 */
package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMPropertyValue;
import com.norbevia.cm.properties.CMTypedNameValuePair;
import com.norbevia.cm.properties.CMTypedNameValuePairArray;

import java.util.ArrayList;

public class CMDbStoreTypedNameValuePairArray implements CMTypedNameValuePairArray
{
  private ArrayList<Object> pairs_ = new ArrayList<Object>();
  
  public CMDbStoreTypedNameValuePairArray()
  {
  }
  
  public CMTypedNameValuePair getPair(int index)
  {
    // The cast means items added through add(Object) must be CMTypedNameValuePair instances for
    // this accessor to work.
    return (CMTypedNameValuePair) pairs_.get(index);
  }
  
  public void add(String name,String value,String type)
  {
    pairs_.add(new CMDbStoreTypedNameValuePair(name,value,type));
  }
  
  /**
   * This form stores the enum type name with the pair, so its XML needs no lookup on the property,
   * unlike the three-argument form.
   */
  public void add(String name,String nameEnumName,String value,String type)
  {
    pairs_.add(new CMDbStoreStringNameValuePair(name, nameEnumName, value, type));
  }

  public void add(Object value)
  {
    pairs_.add(value);
  }
  public void remove(int index)
  {
    pairs_.remove(index);
  }

  public int getSize()
  {
    return pairs_.size();
  }
  
  public String getXMLItemContent(int index,CMProperty prop,int nTabs)
  {
    // Requires the item at this index to be a CMPropertyValue.
    CMPropertyValue pair = (CMPropertyValue) pairs_.get(index);
    return pair.getXMLContent(prop);
  }
  
  public Object getItem(int index)
  {
    return pairs_.get(index);
  }
  
  public CMPropertyTypes.Type getType()
  {
    return CMPropertyTypes.BIBUS_RUNOPTIONARRAY;
  }

  /**
   * Returns the removed item, unlike remove, and shifts later indexes down by one.
   */
  public Object removeItem(int i)
  {
    return pairs_.remove(i);
  }

}
