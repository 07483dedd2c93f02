package com.norbevia.cm.repositoryPluginAPI;

/**
 * A named metadata value of a data descriptor.
 */
public class DataDescriptorProperty implements IDataDescriptorProperty {
	/**
	 * Neither field is checked, so a property may have a null name or a null value.
	 */
	private final String name;
	private final Object value;

	public DataDescriptorProperty(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * The value's text, or null when there is no value.
	 */
	public String getStringValue() {
		return (value == null) ? null : value.toString();
	}
}
