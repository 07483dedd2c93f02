/*
 * Property value handler that ignores its metadata and constructor arguments. Each read returns a
 * new Calendar for the current time in the default time zone and locale, and every write throws
 * IllegalStateException.
 */
package com.norbevia.cm.repositoryPluginFramework;

import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;
import com.norbevia.cm.repositoryPluginAPI.IPropertyValueHandler;

import java.util.Calendar;

public class PropertyValueCurrentDatetimeHandler implements IPropertyValueHandler {

	public PropertyValueCurrentDatetimeHandler(String metadataPropertyName, String argument) {
		// nothing to do
	}
	
	public PropertyValueCurrentDatetimeHandler(String metadataPropertyName) {
		// nothing to do
	}


	@Override
	public Object getValue(IDataDescriptor metadata) {
		return Calendar.getInstance();
	}

	@Override
	public void setValue(IDataDescriptor metadata, Object value) {
		throw new IllegalStateException("this property value handler cannot set values");
	}
}
