/*
 * Tests whether one named metadata property, read as a string, equals a configured value.
 */
package com.norbevia.cm.repository.plugin.configuration.xml;

import com.norbevia.cm.repository.plugin.configuration.IConfigurationCondition;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptorProperty;

class MetadataStringValueConfigurationCondition implements IConfigurationCondition
{
    private String metadataPropertyName;
    private String propertyValue;

    MetadataStringValueConfigurationCondition(String metadataPropertyName, String propertyValue)
    {
        this.metadataPropertyName = metadataPropertyName;
        this.propertyValue = propertyValue;
    }

    @Override
    public boolean evaluate(IDataDescriptor metadata)
    {
        IDataDescriptorProperty property = metadata.getProperty(getMetadataPropertyName());
        // A missing property gives false without any comparison.
        if (property == null)
        {
            return false;
        }
        
        // Exact, case-sensitive match, called on the configured value, so a null string from the
        // property gives false; for example a configured value of "pdf" against a property string
        // of "PDF" gives false.
        return getPropertyValue().equals(property.getStringValue());
    }

    String getMetadataPropertyName()
    {
        return metadataPropertyName;
    }

    String getPropertyValue()
    {
        return propertyValue;
    }

}
