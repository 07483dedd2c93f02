/*
 * Declares one no-argument callback, schemaChanged, for listeners told of schema changes.
 */
package com.norbevia.cm.cmtop.core.data;

public interface CMTopTableSchemaChangeListener 
{
	void schemaChanged();
}
