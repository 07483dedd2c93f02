package com.norbevia.cm.properties;

/**
 * This interface defines the methods supported by a typed name value pair.
 */
public interface	CMTypedNameValuePair	extends CMPropertyValue
{
	public String				getName();
	public String				getValue();
	public String				getTypeName();
	
	/**
	 * Replaces the value; no encoding is applied here.
	 */
	public void					setValue(String value);
}
