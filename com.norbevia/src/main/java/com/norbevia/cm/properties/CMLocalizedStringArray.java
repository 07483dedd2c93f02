package com.norbevia.cm.properties;

import com.norbevia.cm.util.CMSOAPWriter;

/**
 * interface definition
 * 
 * 
 */
public interface CMLocalizedStringArray extends CMArrayPropertyValue, Iterable<CMLocalizedString> {

	/**
	 * each CMLocalizedString must have a unique locale associated with it
	 * @param localizedName the name to add to the list.
	 */
	public void add(CMLocalizedString localizedName);

	/**
	 * determines if this object is identical to another CMLocalizedStrings
	 * 
	 * @param other CMLocalizedStrings to compare against
	 * @return boolean true when identical
	 */
	public boolean isIdenticalTo (CMLocalizedStringArray other);

	/**
	 * 
	 * @param index of object retrieved from list
	 * @return the localized string at the index
	 */
	public CMLocalizedString get(int index);

	/**
	 * Gets the entry for a locale
	 * @param locale of requested entry
	 * @return the CMLocalizedString for that locale
	 */
	public CMLocalizedString get(CMStringLocale locale);

	/**
	 * Gets the string value for a locale
	 * @param locale of requested entry
	 * @return the String value for that locale
	 */
	public String getDefault(CMStringLocale locale);
	
	
	/**
	 * convert to xml
	 * @param out writer to render to
	 * @param prop to render for value context only required for enumeration translations
	 */
	public void writeTo(CMSOAPWriter out, CMProperty prop);

}
