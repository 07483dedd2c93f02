package com.norbevia.cm.repositoryPluginAPI;

/**
 * Reads and writes a property value of an {@link IDataDescriptor}.
 *
 */
public interface IPropertyValueHandler {
	/**
	 * @param obj
	 *   The {@link IDataDescriptor} from which the value is to be fetched 
	 * @return
	 *   The {@link Object} which corresponds to the handled value
	 */
	Object getValue(IDataDescriptor obj);
	/**
	 * @param obj
	 *   The {@link IDataDescriptor} which is to have its value changed
	 * @param value
	 *   The value which obj is going to have 
	 */
	void setValue(IDataDescriptor obj, Object value);
}
