/*
 * Property value handler that ignores its metadata property name and argument. It returns null
 * from every getValue and silently discards every setValue, and it offers the same two constructor
 * signatures as the other handlers.
 */
package com.norbevia.cm.repositoryPluginFramework;

import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;
import com.norbevia.cm.repositoryPluginAPI.IPropertyValueHandler;

public class NullValueHandler implements IPropertyValueHandler {

	public NullValueHandler(String metadataPropertyName, String argument) {
		// nothing to do
	}
	
	public NullValueHandler(String metadataPropertyName) {
		// nothing to do
	}


	@Override
	public Object getValue(IDataDescriptor metadata) {
		return null;
	}

	@Override
	public void setValue(IDataDescriptor metadata, Object value) {
		// nothing to do
	}
}
