package com.norbevia.cm.properties;

/**
 * This interface defines the methods supported by an array of typed name value pair.
 */
public interface	CMTypedNameValuePairArray	extends CMArrayPropertyValue
{
	public CMTypedNameValuePair	getPair(int index);
	/**
	 * Removes the pair at a zero-based index.
	 */
	public void					remove(int i);
}
