/*
 * Reads one named metadata property as a string and returns it with a fixed suffix appended. On
 * write, it adds that property only if the property is still absent.
 */
package com.norbevia.cm.repositoryPluginFramework;

import com.norbevia.cm.repositoryPluginAPI.DataDescriptorProperty;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptorProperty;
import com.norbevia.cm.repositoryPluginAPI.IPropertyValueHandler;

public class PropertyValueAppendStringHandler implements IPropertyValueHandler {

	private String metadataPropertyName = null;
	private String argument = null;

	public PropertyValueAppendStringHandler(String metadataPropertyName, String argument) {
		this.metadataPropertyName = metadataPropertyName;
		this.argument = argument;
	}

	@Override
	public Object getValue(IDataDescriptor metadata) {
		// get the property
		IDataDescriptorProperty property = metadata.getProperty(this.metadataPropertyName);
		// A missing property and a null string value both give null, so the suffix is never
		// returned on its own.
		if (property == null) return null;
		
		// get the value
		String value = property.getStringValue();
		// For example, a value of "report" with the argument ".pdf" gives "report.pdf". A null
		// argument returns the value unchanged.
		if (value == null) return null;

		// if no argument specified, return value
		if (this.argument == null) return value;
		
		// return value with appended string
		return value + this.argument;
	}

	@Override
	public void setValue(IDataDescriptor metadata, Object value) {
		// ensure property has not already been set
		IDataDescriptorProperty property = metadata.getProperty(this.metadataPropertyName);
		// Writing twice throws IllegalStateException instead of replacing the value. The stored
		// value is the raw object passed in, without the suffix.
		if (property != null) 
			throw new IllegalStateException("value of "+this.metadataPropertyName+" has already been set");
		
		// set the property value
		property = new DataDescriptorProperty(this.metadataPropertyName,value);
		metadata.addProperty(property);
	}

}
