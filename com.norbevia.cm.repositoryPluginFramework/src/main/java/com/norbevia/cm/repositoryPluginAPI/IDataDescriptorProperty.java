package com.norbevia.cm.repositoryPluginAPI;

/**
 * A single named property of an {@link IDataDescriptor}.
 *
 */
public interface IDataDescriptorProperty {
	/**
	 * @return
	 *   The name of this property (should be non-null)
	 */
	String getName();
	/**
	 * @return
	 *   The {@link Object} (any type) which represents the value of this property.
	 */
	Object getValue();
	/**
	 * @return
	 *   The {@link String} representation of the property value or <CODE>null</CODE> if this
	 *   property does not logically hold a {@link String} value (as determined by the
	 *   repository plugin).
	 */
	String getStringValue();
}
