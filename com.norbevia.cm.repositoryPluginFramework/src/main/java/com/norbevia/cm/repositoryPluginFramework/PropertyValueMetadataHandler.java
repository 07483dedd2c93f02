/*
 * Reads and writes one named metadata property as a raw object, unlike the string-based handlers.
 * The two-argument constructor discards its argument.
 */
package com.norbevia.cm.repositoryPluginFramework;

import com.norbevia.cm.repositoryPluginAPI.DataDescriptorProperty;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptorProperty;
import com.norbevia.cm.repositoryPluginAPI.IPropertyValueHandler;

public class PropertyValueMetadataHandler implements IPropertyValueHandler {

	private String metadataPropertyName = null;
	
	public PropertyValueMetadataHandler(String metadataPropertyName, String argument) {
		this(metadataPropertyName);
	}
	
	public PropertyValueMetadataHandler(String metadataPropertyName) {
		this.metadataPropertyName = metadataPropertyName;
	}
	
	
	@Override
	public Object getValue(IDataDescriptor metadata) {
		// get the property
		IDataDescriptorProperty property = metadata.getProperty(this.metadataPropertyName);
		// Returns the stored object without converting it. Both an absent property and a null
		// value give null here.
		if (property == null) return null;
		
		// return the value
		return property.getValue();
	}

	@Override
	public void setValue(IDataDescriptor metadata,Object value) {
		// ensure property has not already been set
		IDataDescriptorProperty property = metadata.getProperty(this.metadataPropertyName);
		// A second write for the same name throws IllegalStateException instead of overwriting, so
		// the first value set on a descriptor stays.
		if (property != null) 
			throw new IllegalStateException("value of "+this.metadataPropertyName+" has already been set");
		
		// set the property value
		property = new DataDescriptorProperty(this.metadataPropertyName,value);
		metadata.addProperty(property);
	}

}
