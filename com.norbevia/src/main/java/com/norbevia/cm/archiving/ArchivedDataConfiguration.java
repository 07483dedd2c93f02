/*
 * Registry of root archived object classes keyed by class name. Adding a class whose name is
 * already present replaces the earlier entry, and an unknown name looks up as null.
 */
package com.norbevia.cm.archiving;

import java.util.HashMap;
import java.util.Map;

public class ArchivedDataConfiguration implements IArchivedDataConfiguration
{
	private Map<String, IArchivedObjectClass> rootObjectClasses = new HashMap<String, IArchivedObjectClass>();

	@Override
	public void addRootObjectClass(IArchivedObjectClass objectClass)
	{
		rootObjectClasses.put(objectClass.getName(), objectClass);
	}

	@Override
	public IArchivedObjectClass getRootObjectClass(String className)
	{
		return rootObjectClasses.get(className);
	}
}
