/*
 * One configured archivable class: its name, its properties keyed by name, and an optional parent
 * class.
 */
package com.norbevia.cm.archiving;

import java.util.Map;

public interface IArchivedObjectClass {

	public IArchivedObjectClass getParentObjectClass();

	public void addParentObjectClass(IArchivedObjectClass parentObjectClass);

	public Map<String, IArchivedProperty> getProperties();

	public void addProperty(IArchivedProperty property);

	public String getName();

}
