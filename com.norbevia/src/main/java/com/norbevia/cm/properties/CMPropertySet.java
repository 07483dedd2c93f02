package com.norbevia.cm.properties;

import com.norbevia.cm.constants.CMSOAPConstants;

import java.util.List;
import java.util.Map;

/**
 * A group of properties under one XML namespace. The static sets and the protected fields are
 * filled in by subclasses or loaders; until then every accessor here throws NullPointerException.
 */
public class CMPropertySet {

	public static CMPropertySet CM;
	public static CMPropertySet CM_DATA;
	public static CMPropertySet CM_POLICIES;
	public static CMPropertySet CM_USER;

	protected CMSOAPConstants.XMLNamespace namespace_;
	
	protected CMProperty[] properties_;
	
	/** Maps the name of the property to its CMProperty immediately.  All
	 * properties are in the list, but the list is indexed by the name 
	 * of the property and can easily be located.  This may return lists of
	 * properties.  There may be more than one property with the same name. 
	*/
	protected Map<String, List<CMProperty>> mPropertiesByName_;
	
	
	/** Maps the meaning of the property to a list of properties.  Use
	 * CMProperty.getMeaning() to find the meaning represented by
	 * a particular property.
	 */
	protected Map<CMPropertyMeaning, List<CMProperty>> mPropertiesByMeaning_;
	
	protected CMPropertySet() {
	}
	
	public String getNamespaceURI() {
		return namespace_.getUri();
	}
	
	public String getDefaultPrefix() {
		return namespace_.getPrefix();
	}
	
	/** Retrieve the property that is appropriate for use in a particular object-class
	 * @param propName The name of the property (i.e. NAME, DEFAULTNAME, DESCRIPTION, etc.
	 * @param objectClass The object class of an object which you wish to use the property
	 * @return The property, or null if it doesn't exist.
	 */
	public CMProperty getProperty(String propName, CMObjectClass objectClass) {
		
		// A null class yields null rather than an exception. The lookup goes to the object class
		// and does not use this set's maps.
		if (objectClass==null) {
			return null;
		}
		
		return objectClass.getProperty(propName);
	}
	
	/** Retrieve all properties with a given name available amongst the propertySet
	 */
	public List<CMProperty> getProperties(String propName) {
		// Returns null, not an empty list, when no property has that name.
		return mPropertiesByName_.get(propName);
	}
	
	/** Retrieve the property that is defined for a given meaning.  For example, there may be
	 * a number of properties that represent DATA.  Only one is "appropriate" to be considered
	 * "THE" property that represents data.  This method returns that property given the
	 * ObjectClass of the object for which you wish to use the property.
	 * @param propMeaning The meaning of the property being requested, i.e. "data", etc..
	 * @param objectClass The objectclass of the object which is providing the value for the property
	 * @return The property, or null if it doesn't exist.
	 */
	public CMProperty getProperty(CMPropertyMeaning propMeaning, CMObjectClass objectClass) {
		
		if (objectClass==null) {
			return null;
		}
		
		return objectClass.getProperty(propMeaning);
	}
	
	/** Retrieve all properties that have the meaning
	 * @param propMeaning The meaning of associated with the properties being requested
	 * @return The properties or null if no properties are found.
	 */
	public List<CMProperty> getProperties(CMPropertyMeaning propMeaning) {
		return mPropertiesByMeaning_.get(propMeaning);
	}

	/** Retrieve a particular property.  This is NOT very useful, as it exposes the internal
	 * list of properties known by the CMPropertySet.
	 * @param index The index of the property.
	 * @return The property located at index
	 */
	public CMProperty getPropertyAt(int index) {
		// Throws ArrayIndexOutOfBoundsException outside the range 0 to size()-1.
		return properties_[index];
	}
	
	/** Returns the number of properties found in the property set
	 * @return The number of properties that are indexed in the property set.
	 */
	public int size() {
		return properties_.length;
	}
	
}
