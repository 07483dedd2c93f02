/*
 * Creates archived object classes, and archived properties from names, an optional setter class
 * name and a flag.
 */
package com.norbevia.cm.archiving;

public interface IArchivedPropertyFactory {
	public IArchivedObjectClass createArchivedObjectClass(String objectClassName);
	public IArchivedProperty createArchivedProperty(String propertyName, String metadataPropertyName, String propertyValueSetter, boolean useTempFile);
}
