/*
 * Archived object class holding a name, a single parent class and properties keyed by name.
 * Setting a parent replaces any earlier one, and adding a property whose name is already present
 * replaces the earlier property. getProperties returns the live map, so changes made through it
 * alter this class.
 */
package com.norbevia.cm.archiving;

import java.util.HashMap;
import java.util.Map;

public class ArchivedObjectClass implements IArchivedObjectClass
{
	private String objectClassName;
	private IArchivedObjectClass parentArchivedObjectClass;
	private Map<String, IArchivedProperty> properties = new HashMap<String, IArchivedProperty>();

	public ArchivedObjectClass(String objectClassName)
	{
		this.objectClassName = objectClassName;
	}

	@Override
	public void addParentObjectClass(
			IArchivedObjectClass parentClass)
	{
		this.parentArchivedObjectClass = parentClass;
	}

	@Override
	public void addProperty(IArchivedProperty property)
	{
		properties.put(property.getName(), property);
	}

	@Override
	public String getName()
	{
		return objectClassName;
	}

	@Override
	public IArchivedObjectClass getParentObjectClass()
	{
		return parentArchivedObjectClass;
	}

	@Override
	public Map<String, IArchivedProperty> getProperties()
	{
		return properties;
	}

}
