/*
 * Reads one metadata property and never writes it: SearchPathHelper parses the property's string
 * value into a list of search paths. A missing property, a null value or an empty string gives an
 * immutable empty list.
 */
package com.norbevia.cm.repositoryPluginFramework;

import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptorProperty;
import com.norbevia.cm.repositoryPluginAPI.IPropertyValueHandler;
import com.norbevia.cm.repositoryPluginAPI.RepositoryException;

import java.util.Collections;
import java.util.List;

public class SearchPathListPropertyHandler
  implements IPropertyValueHandler
{
  private String metadataPropertyName;

  /**
   * The second argument is ignored.
   */
  public SearchPathListPropertyHandler(String metadataPropertyName, String argument)
  {
    this(metadataPropertyName);
  }
  
  public SearchPathListPropertyHandler(String metadataPropertyName)
  {
    this.metadataPropertyName = metadataPropertyName;
  }

  public Object getValue(IDataDescriptor metadata)
  {
    List<String> values = Collections.emptyList();

    IDataDescriptorProperty property = metadata
      .getProperty(this.metadataPropertyName);
    if (property != null)
    {
      String propValue = property.getStringValue();
      if (propValue != null && propValue.length() > 0)
      {
        try
        {
          values = new SearchPathHelper(propValue).getValues();
        }
        catch (RepositoryException e)
        {
          // getValue declares no checked exceptions, so a parse failure is rethrown unchecked with
          // its cause kept.
          throw new RuntimeException(e);
        }
      }
    }

    return values;
  }

  public void setValue(IDataDescriptor metadata, Object value)
  {
    throw new UnsupportedOperationException("this property value handler cannot set values");
  }
}
