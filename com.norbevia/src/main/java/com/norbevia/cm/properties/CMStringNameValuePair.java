package com.norbevia.cm.properties;

/**
 * A name/value pair for string values.  The value type is always a string.
 *
 */
public interface CMStringNameValuePair extends CMTypedNameValuePair
{
	/**
	 * Get the name of the name value pair.
	 */
	public String getName();

	/**
	 * Get the enum name used to store this in the DB.
	 */
	public String getNameEnumName ();

	/**
	 * Get the value for the name value pair.
	 */
	public String getValue();
	
	/**
	 * Get the value type of the pair.
	 */
	public String getTypeName();
}
