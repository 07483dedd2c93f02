package com.norbevia.cm.repositoryPluginAPI;

/**
 * A minimal collection of named properties describing a piece of data.
 *
 */
public interface IDataDescriptor {

	/**
	 * @param propertyName
	 *   The name of a property which is to be retrieved from this descriptor.
	 * @return
	 *   The {@link IDataDescriptorProperty} associated with the passed-in {@link String}
	 *   or <CODE>null</CODE> if the property name does not match any properties in this descriptor.
	 */
	IDataDescriptorProperty getProperty(String propertyName);
	/**
	 * @return
	 *   An {@link IDataDescriptorProperty}[] associated with this data descriptor.
	 */
	IDataDescriptorProperty[] getProperties();
	/**
	 * @param dataDescriptorProperty
	 *   The {@link IDataDescriptorProperty} to be added.
	 */
	void addProperty(IDataDescriptorProperty dataDescriptorProperty);
	/**
	 * @param propertyName
	 *   The name of the property to add.
	 * @param parameterValue
	 *   The property value.
	 */
	void addProperty(String propertyName, Object parameterValue);
	/**
	 * Removes all properties from this descriptor.
	 */
	void clearProperties();
}
