/*
 * Configured property: its name, value setter, and temp-file flag.
 */
package com.norbevia.cm.archiving;

public interface IArchivedProperty {
	String getName();
	public IArchivedPropertyValueSetter getPropertyValueSetter ();
	public boolean useTempFile ();
}
