/*
 * Plugs a SearchPathArrayDelegate into BurstHelper, so the values BurstHelper yields are the
 * searchPath value texts that delegate gathers.
 */
package com.norbevia.cm.repositoryPluginFramework;

import javax.xml.stream.XMLStreamReader;

public class SearchPathHelper extends BurstHelper
{
  public SearchPathHelper(String xmlValue)
  {
    super(xmlValue);
  }
  
  protected ArrayDelegate getDelegate(XMLStreamReader reader)
  {
      return new SearchPathArrayDelegate(reader);
  }  
}
