package com.norbevia.cm.properties;

import com.norbevia.cm.util.CMSOAPWriter;

/**
 * interface definition
 * 
 * 
 */
public interface CMLocalizedString extends CMPropertyValue {

	/**
	 * determines if this object is identical to another CMLocalizedString
	 * 
	 * @param other CMLocalizedString to compare against
	 * @return boolean true when identical
	 */
	public boolean isIdenticalTo (CMLocalizedString other);

	
	/**
	 * returns the locale associated with the string
	 * @return the locale for this string
	 */
	public CMStringLocale getLocale();

	/**
	 * returns the value for the locale
	 * @return the string value
	 */
	public String getValue();

	/**
	 * convert to xml
	 * @param out writer to render to
	 * @param prop to render for value context only required for enumeration translations
	 */
	public void writeTo(CMSOAPWriter out, CMProperty prop);
	
	/**
	 * returns the property in a non-localized form.
	 * @return value as a string
	 */
	public String getXMLContent();
	
	/**
	 * returns whether the locale is default
	 * @return boolean value
	 */
	public boolean isDefault();
}
