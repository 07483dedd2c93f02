/*
 * Base value setter that adds one property, named by the configured metadata name, to a data
 * descriptor. Every write goes through the private setValue, which rejects a name the descriptor
 * already holds and replaces null with EMPTY_PROPERTY_VALUE. Subclasses convert the value first,
 * and may also record an acquired flag under a derived name.
 */
package com.norbevia.cm.archiving;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.repositoryPluginAPI.DataDescriptorProperty;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptorProperty;

public class ArchivedPropertyValueSetter implements
		IArchivedPropertyValueSetter {

	static final String EMPTY_PROPERTY_VALUE = "";
	private static final String ACUIRED_METADATA_PROPERTY_PREFIX = "is";
	private static final String ACUIRED_METADATA_PROPERTY_POSTFIX = "Acquired";

	private String metadataPropertyName;

	public ArchivedPropertyValueSetter(String metadataPropertyName) {
		this.metadataPropertyName = metadataPropertyName;
	}

	public void setValue(IDataDescriptor metadata, Object value,
			boolean wasAcquired, CMProperty cmProperty) {
		setValue(metadataPropertyName, metadata, value);
	}

	private void setValue(String propertyName, IDataDescriptor metadata,
			Object value) {
		IDataDescriptorProperty property = metadata
				.getProperty(propertyName);
		// A duplicate name throws IllegalStateException. Each setter can therefore write its
		// property only once per descriptor until the descriptor's properties are cleared.
		if (property != null) {
			throw new IllegalStateException("value of " + propertyName
					+ " has already been set");
		}
		if (value == null) {
			value = ArchivedPropertyValueSetter.EMPTY_PROPERTY_VALUE;
		}
		property = new DataDescriptorProperty(
				propertyName, value);
		metadata.addProperty(property);
	}
	
	protected void setIsAcquiredInMetadata(IDataDescriptor metadata,
			boolean wasAcquired) {
		setValue(getAcquiredMetadataPropertyName(), metadata, Boolean
				.valueOf(wasAcquired));
	}

	/**
	 * Example: "owner" becomes "isOwnerAcquired". An empty name makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	private String getAcquiredMetadataPropertyName() {
		String acquiredMetadataPropertyName;
		acquiredMetadataPropertyName = ACUIRED_METADATA_PROPERTY_PREFIX
				+ metadataPropertyName.substring(0, 1).toUpperCase()
				+ metadataPropertyName.substring(1)
				+ ACUIRED_METADATA_PROPERTY_POSTFIX;
		return acquiredMetadataPropertyName;
	}
}
