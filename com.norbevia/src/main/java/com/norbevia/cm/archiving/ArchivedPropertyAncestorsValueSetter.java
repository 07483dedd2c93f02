/*
 * Copies the titles of a CMDbStoreAncestors value into a metadata descriptor as a new property
 * under the configured metadata property name. A value of any other type, including null, is
 * ignored. Setting the property a second time on the same descriptor raises IllegalStateException.
 */
package com.norbevia.cm.archiving;

import com.norbevia.cm.dbstore.properties.CMDbStoreAncestors;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.repositoryPluginAPI.DataDescriptorProperty;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptorProperty;

public class ArchivedPropertyAncestorsValueSetter implements IArchivedPropertyValueSetter
{

    private String metadataPropertyName;

    public ArchivedPropertyAncestorsValueSetter()
    {
        // With no name given, both the existence check and the added property use a null name.
        this.metadataPropertyName = null;
    }

    public ArchivedPropertyAncestorsValueSetter(String metadataPropertyName)
    {
        this.metadataPropertyName = metadataPropertyName;
    }

    @Override
    public void setValue(IDataDescriptor metadata, Object value, boolean wasAcquired, CMProperty property)
    {
        // instanceof is false for null, so a null value also returns here.
        if (!(value instanceof CMDbStoreAncestors))
        {
            return;
        }

        IDataDescriptorProperty metadataProperty;

        // Checked before the property is created, so each descriptor may receive this property
        // only once.
        metadataProperty = metadata.getProperty(metadataPropertyName);

        if (metadataProperty != null)
        {
            throw new IllegalStateException("value of " + metadataPropertyName + " has already been set");
        }

        if (value == null)
        {
            return;
        }

        // The titles_ field of the ancestors value is passed as-is as the property value.
        metadataProperty = new DataDescriptorProperty(metadataPropertyName, ((CMDbStoreAncestors) value).titles_);

        metadata.addProperty(metadataProperty);
    }
}
