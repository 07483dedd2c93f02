package com.norbevia.cm.properties;

/**
 * interface definition
 * 
 * 
 */
public interface CMNameValuePair extends CMPropertyValue {

	/**
	 * returns the name
	 * @return name
	 */
	public String getName();

	/**
	 * returns the value
	 * @return value
	 */
	public String getValue();
	
	/**
	 * set the value
	 * @param v value
	 */
	public void setValue(String v);
}
