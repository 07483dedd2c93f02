/*
 * Builds a string by joining one named metadata property with further properties listed in a
 * comma-separated argument, placing '-' between values. It only reads, and setValue always throws.
 */
package com.norbevia.cm.repositoryPluginFramework;

import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptorProperty;
import com.norbevia.cm.repositoryPluginAPI.IPropertyValueHandler;

import java.util.Scanner;

public class PropertyValueConcatenateHandler implements IPropertyValueHandler {

	private static final char VALUE_DELIMITER = '-';
	private String metadataPropertyName = null;
	private String argument = null;

	public PropertyValueConcatenateHandler(String metadataPropertyName, String argument) {
		this.metadataPropertyName = metadataPropertyName;
		this.argument = argument;
	}

	@Override
	public Object getValue(IDataDescriptor metadata) {
		// get the property
		String value = getPropertyValue(this.metadataPropertyName,metadata);		
		// If the first property is missing or its string value is null, the whole result is null,
		// whatever the other properties hold.
		if (value == null) return null;
		
		if (this.argument == null) return value;

		// For example, the argument "b,c" with a=1, b missing and c=3 gives "1-3". Names are not
		// trimmed, so "b, c" looks up " c" with a leading space.
		Scanner argumentToker = new Scanner(this.argument).useDelimiter(",");
		StringBuffer buffer = new StringBuffer();
		buffer.append(value);
		
		while (argumentToker.hasNext()) {
			String nextPropertyName = argumentToker.next();
			String nextValue = getPropertyValue(nextPropertyName,metadata);
			// A missing or null-valued extra property is skipped together with its delimiter, so
			// no doubled '-' appears in the result.
			if (nextValue == null) continue;
			buffer.append(VALUE_DELIMITER);
			buffer.append(nextValue);
		}
		
		return buffer.toString();
		
	}
	
	private String getPropertyValue(String propertyName,IDataDescriptor metadata) {
		// get the property
		IDataDescriptorProperty property = metadata.getProperty(propertyName);
		if (property == null) return null;
		
		// get the value
		return property.getStringValue();
	}

	@Override
	public void setValue(IDataDescriptor metadata,Object value) {
		throw new IllegalStateException("unsupported method");
	}

}
