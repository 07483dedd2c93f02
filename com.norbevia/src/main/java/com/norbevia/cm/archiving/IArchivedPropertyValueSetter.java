/*
 * Stores one converted value into a data descriptor, given the acquired flag and the store
 * property.
 */
package com.norbevia.cm.archiving;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;

public interface IArchivedPropertyValueSetter {
	public void setValue(IDataDescriptor metadata, Object value, boolean wasAcquired, CMProperty cmProperty);
}
