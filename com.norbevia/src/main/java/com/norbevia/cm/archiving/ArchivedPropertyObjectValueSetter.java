/*
 * Stores the raw value, unconverted, as a metadata property under the configured name, refusing a
 * name the descriptor already holds.
 */
package com.norbevia.cm.archiving;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.repositoryPluginAPI.DataDescriptorProperty;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptorProperty;

public class ArchivedPropertyObjectValueSetter extends
		ArchivedPropertyValueSetter {
	/**
	 * Kept here because the base class holds its copy in a private field.
	 */
	private String metadataPropertyName;

	public ArchivedPropertyObjectValueSetter(String metadataPropertyName) {
		super(metadataPropertyName);
		this.metadataPropertyName = metadataPropertyName;
	}

	@Override
	public void setValue(IDataDescriptor metadata, Object value,
			boolean wasAcquired, CMProperty cmProperty) {
		IDataDescriptorProperty DDproperty = metadata.getProperty(metadataPropertyName);
		if (DDproperty != null ) {
			throw new IllegalStateException ("value of " + metadataPropertyName + " has already been set");
		}
		// Unlike the base setter, a null value is stored as null rather than replaced by
		// EMPTY_PROPERTY_VALUE.
		DDproperty = new DataDescriptorProperty(metadataPropertyName, value);
		metadata.addProperty(DDproperty);
	}
}
