package com.norbevia.cm.properties;

/**
 * This interface defines the methods supported by a string locale property value.
 */
public interface	CMStringLocale extends CMPropertyValue
{
	public String					getLocaleID();
	/**
	 * Returns the locale this one maps to, if there is a mapping.
	 */
	public CMStringLocale			getMappedLocale();
}
