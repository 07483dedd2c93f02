/*
 * Holds data descriptor properties in a map keyed by property name, so adding a property under an
 * existing name replaces the earlier one. The constructors build the map from an array, adopt a
 * caller's map as is, or create an empty map with default or given sizing.
 */
package com.norbevia.cm.repositoryPluginFramework;

import com.norbevia.cm.repositoryPluginAPI.DataDescriptorProperty;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptorProperty;

import java.util.HashMap;
import java.util.Map;

public class DataDescriptor implements IDataDescriptor {

	protected final Map<String,IDataDescriptorProperty> metadataProperties;

	public DataDescriptor(IDataDescriptorProperty[] metadataProperties) {
		// Capacity equals the array length and the load factor is 1, so all n properties fit
		// without a resize. A later duplicate name in the array overwrites an earlier one.
		this.metadataProperties = new HashMap<String,IDataDescriptorProperty>(metadataProperties.length,1);
		for (IDataDescriptorProperty prop : metadataProperties) {this.metadataProperties.put(prop.getName(),prop);}
	}

	public DataDescriptor(Map<String,IDataDescriptorProperty> metadataProperties) {
		// Keeps the given map object itself, so changes made through either reference are seen by
		// the other.
		this.metadataProperties = metadataProperties;
	}

	public DataDescriptor() {
		this.metadataProperties = new HashMap<String,IDataDescriptorProperty>();
	}

	public DataDescriptor(int capacity,float loadFactor) {
		this.metadataProperties = new HashMap<String,IDataDescriptorProperty>(capacity,loadFactor);
	}
	
	@Override
	public void addProperty(IDataDescriptorProperty property) {
		this.metadataProperties.put(property.getName(), property);
	}	

	@Override
	public void addProperty(String name, Object value) {
		this.metadataProperties.put(name, new DataDescriptorProperty(name, value));		
	}

	@Override
	public void clearProperties() {
		this.metadataProperties.clear();
	}

	@Override
	public IDataDescriptorProperty[] getProperties() {
		// Returns a new array in the HashMap's iteration order, which does not follow the order in
		// which properties were added.
		return this.metadataProperties.values().toArray(new IDataDescriptorProperty[this.metadataProperties.size()]);
	}

	@Override
	public IDataDescriptorProperty getProperty(String propertyName) {
		return this.metadataProperties.get(propertyName);
	}

}
