/*
 * Each meaning registers itself by name in a shared static map as it is constructed, so
 * findPropertyMeaning can turn a name string back into the instance. Equality and hashing go by
 * that name, not by identity.
 */
package com.norbevia.cm.properties;

import java.util.HashMap;
import java.util.Map;

/**
 * A named meaning that can be attached to properties, so that
 * properties can be looked up by what they represent.
 */
public class CMPropertyMeaning {

	/**
	 * Declared above the constants because static initializers run in textual order; placed below
	 * them, each constructor's put would hit a null map.
	 */
	private static final Map<String, CMPropertyMeaning> meanings = new HashMap<String, CMPropertyMeaning>(15, 0.75f);
	
	public static final CMPropertyMeaning DATA = new CMPropertyMeaning("data");
	public static final CMPropertyMeaning DATASIZE = new CMPropertyMeaning("dataSize");
	public static final CMPropertyMeaning DATASETSIZE = new CMPropertyMeaning("dataSetSize");
	public static final CMPropertyMeaning DATATYPE = new CMPropertyMeaning("dataType");
	public static final CMPropertyMeaning DATAPATHINFO = new CMPropertyMeaning("dataPathInfo");
	
	public static final CMPropertyMeaning _DATAISCOMPRESSED = new CMPropertyMeaning("_dataIsCompressed");
	
	public static final CMPropertyMeaning SHOWN = new CMPropertyMeaning("shown");
	
	// Presents the properties related to userCapabilities...
	public static final CMPropertyMeaning USERCAPABILITIES = new CMPropertyMeaning("packageCapabilities");
	
	public static final CMPropertyMeaning EFFECTIVEUSERCAPABILITIES = new CMPropertyMeaning("effectiveUserCapabilities");

	public static final CMPropertyMeaning DEFAULTOUTPUTFORMAT = new CMPropertyMeaning("defaultOutputFormat");

	// Generic
	public static final CMPropertyMeaning TENANTID = new CMPropertyMeaning("tenantID");
	
	public static final CMPropertyMeaning GENERIC_REFERENCES = new CMPropertyMeaning("genericReferences");
	public static final CMPropertyMeaning CREDENTIALS = new CMPropertyMeaning("credentials");
	
	private String name_;
	
	CMPropertyMeaning(String name) {
		name_ = name;
		// A second meaning built with the same name replaces the first in the map, so lookup
		// returns the latest.
		meanings.put(name, this);
	}

	public String getName() {
		return name_;
	}
	// OBJECT METHODS
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null) {
			return false;
		}
		
		if (this == obj) {			
			return true;
		}
		
		// Exact class match, so an instance of a subclass never equals a plain meaning.
		if (CMPropertyMeaning.class == obj.getClass()) {

			CMPropertyMeaning other = (CMPropertyMeaning) obj;

			return null == name_
					? null == other.name_
					: name_.equals (other.name_);							
		}

		return false;
	}
	
	@Override
	public int hashCode() {
		// Kept in step with equals: a null name hashes to 0.
		return null == name_ ? 0 : name_.hashCode();
	}

	/**
	 * Lookup goes by the registered string, not the field name: "packageCapabilities" returns
	 * USERCAPABILITIES; an unknown name returns null.
	 */
	public static CMPropertyMeaning findPropertyMeaning(String name)
	{
		return meanings.get(name);
	}
}
