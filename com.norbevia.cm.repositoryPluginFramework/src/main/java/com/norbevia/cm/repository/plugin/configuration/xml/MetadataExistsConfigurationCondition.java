/*
 * Tests whether the metadata carries a value for one named property.
 */
package com.norbevia.cm.repository.plugin.configuration.xml;

import com.norbevia.cm.repository.plugin.configuration.IConfigurationCondition;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptorProperty;

class MetadataExistsConfigurationCondition implements IConfigurationCondition
{
    private String metadataPropertyName;

    MetadataExistsConfigurationCondition(String metadataPropertyName)
    {
        this.metadataPropertyName = metadataPropertyName;
    }

    @Override
    public boolean evaluate(IDataDescriptor metadata)
    {
        IDataDescriptorProperty property = metadata.getProperty(getMetadataPropertyName());
        // A missing property and a property whose value is null both count as absent and give
        // false; any non-null value gives true.
        if (property == null)
        {
            return false;
        }
        return property.getValue() != null;
    }

    String getMetadataPropertyName()
    {
        return metadataPropertyName;
    }
}
