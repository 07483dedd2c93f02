/*
 * Stores any value as text through the base setter. Null becomes EMPTY_PROPERTY_VALUE, and
 * anything else is stored as its toString() under the configured metadata property name.
 */
package com.norbevia.cm.archiving;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;

public class ArchivedPropertyStringValueSetter extends
		ArchivedPropertyValueSetter {

	public ArchivedPropertyStringValueSetter(String metadataPropertyName) {
		super(metadataPropertyName);
	}

	@Override
	public void setValue(IDataDescriptor metadata, Object value,
			boolean wasAcquired, CMProperty cmProperty) {
		String stringValue = ArchivedPropertyValueSetter.EMPTY_PROPERTY_VALUE;
		if (value != null) {
			stringValue = value.toString();
		}
		super.setValue(metadata, stringValue, wasAcquired, cmProperty);
	}
}
