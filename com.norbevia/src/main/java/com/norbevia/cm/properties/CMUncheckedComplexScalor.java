package com.norbevia.cm.properties;

/**
 * This interface defines the methods on a property value that cannot be parsed by the store
 * but can instead be directly stored.
 */
public interface	CMUncheckedComplexScalor	extends CMPropertyValue
{
	/**
	 * Returns the stored XML content directly, without property context.
	 */
	public String			getXMLContent();
}
