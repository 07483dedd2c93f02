/*
 * Builds the in-memory property set from database metadata and fills CMProperty's public static
 * fields with the hard-coded (special) properties. The caller runs load once to keep the object
 * classes and load the enumeration set. It then calls loadProperty once per property definition,
 * and finishLoading once at the end. loadProperty appends each property to a growing array,
 * indexes it by name and by meaning, records it for SDS replication when flagged, and reports its
 * columns' tables to the owning CMDbPropertySets. finishLoading checks that every public static
 * CMProperty field was filled, trims the array, hands off the replication list, drops the per-load
 * state and lets each property finish its own setup.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.connectors.SDSConnector.SDSConnector;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.properties.CMPropertySet;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CMDbPropertySet extends CMPropertySet
{
	private CMDbEnumerationSet         enumSet_ = new CMDbEnumerationSet();
	private CMDbPropertySets           psets_;
	/**
	 * Number of filled slots in properties_; loadProperty keeps it below the array length by
	 * growing the array as soon as it fills.
	 */
	private int                        propCount_;
	private CMDbObjectClasses          objectClasses_;
	private List<CMProperty>           replicateSDSProps_;
	/**
	 * Special properties by name, used only while loading so that a repeated special definition
	 * reuses one instance; finishLoading sets it to null.
	 */
	private Map<String, CMProperty>    specialProps_;

	
	/////////////////////////////////////////////////////////////////
	// Construction
	/////////////////////////////////////////////////////////////////

	public CMDbPropertySet(CMSOAPConstants.XMLNamespace namespace, CMDbPropertySets psets)
	{
		psets_                  = psets;
		namespace_              = namespace;
		properties_             = new CMProperty[200];
		mPropertiesByName_      = new HashMap<String, List<CMProperty>>();
		mPropertiesByMeaning_   = new HashMap<CMPropertyMeaning, List<CMProperty>>();
		this.replicateSDSProps_ = new ArrayList<CMProperty>();
		this.propCount_         = 0;
		this.specialProps_      = new HashMap<String, CMProperty>();
	}


	/////////////////////////////////////////////////////////////////
	// Public:
	/////////////////////////////////////////////////////////////////

	void load(CMDbConnection con, CMDbObjectClasses classes) throws Exception
	{
		this.objectClasses_ = classes;
		enumSet_.load(con);       
	}

	void finishLoading(CMDbConnection con) throws Exception
	{
		// Ensure that the hard-coded CMProperty references were set
		Field[] fields = CMProperty.class.getDeclaredFields();
		
		for (int i=0; i < fields.length; i++)
		{
			if (fields[i].getType() == CMProperty.class)
			{
				int modifiers = fields[i].getModifiers();
				
				// Only public static CMProperty fields are checked, which are the fields
				// loadProperty assigns for special properties.
				if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers))
				{
					Object value = null;
					// An access failure leaves value null, so that field is reported as unresolved
					// too.
					try {	value = fields[i].get(null); } catch(Exception ex) {}
					if (value == null)
						throw new IllegalStateException("CMProperty."+fields[i].getName() +" is unresolved");
				}
			}
		}
		
		
		// This is always true after loading, because loadProperty grows the array whenever it
		// fills; the copy cuts the array to exactly propCount_ entries.
		if (propCount_ < properties_.length)
		{
			CMProperty[] newArray = new CMProperty[propCount_];
			System.arraycopy(properties_, 0, newArray, 0, propCount_);
			properties_ = newArray;
		}
		
		if (replicateSDSProps_.size() != 0)
		{
			CMProperty[] array = new CMProperty[replicateSDSProps_.size()];
			replicateSDSProps_.toArray(array);
			SDSConnector.setReplicateProps(array);
			replicateSDSProps_ = null;
		}
		// From here on the array has no free slot and specialProps_ is null, so every definition
		// must be loaded through loadProperty before this method runs.
		specialProps_ = null;
		
		// Let all properties perform their final initializations
		for (int i=0; i<this.propCount_; i++)
		{
			((CMDbProperty)properties_[i]).finishLoading(con);
		}


		// Notify the store factory once the metadata load is complete
    CMDbStoreFactory.afterMetadataIsLoaded();
	}

	/////////////////////////////////////////////////////////////////
	// Package-level methods
	/////////////////////////////////////////////////////////////////

	CMDbProperty loadProperty(
	        Connection con,
	        CMDbObjectClass objectClass,
	        CMDbPropertyDef propertyElem)
	    throws SQLException, Exception
	{
	    // Special processing for special (hard-coded) properties
	    boolean isSpecial = propertyElem.getAttribute("isSpecial").length() != 0;
	    if (isSpecial)
	    {
	        String name = propertyElem.getAttribute("name");
	        // A special name that was already loaded returns the existing instance, so it is not
	        // stored, counted or indexed a second time.
	        CMDbProperty prop = (CMDbProperty)specialProps_.get(name);
	        if (prop != null)
	            return prop;
	    }

	    CMDbProperty prop = new CMDbProperty(con, this, objectClass, propertyElem);

	    if (isSpecial)
	    {
	        specialProps_.put(prop.getName(), prop);
	        // The property name maps to a CMProperty field by uppercasing with the US locale, e.g.
	        // 'owner' becomes OWNER; if that field is missing or cannot be set, loading stops with
	        // cmMissingPropField.
	        String fieldName = prop.getName().toUpperCase(Locale.US);
	        try
	        {
	            Field field = CMProperty.class.getField(fieldName);
	            field.set(null, prop);
	        }
	        catch (Exception ex)
	        {
	            throw new CMConfigurationException(
	                    "cmMissingPropField",
	                    new CMException.Parm("Field", fieldName));
	        }
	    }

	    if (propertyElem.getAttribute("replicateSDS").length() != 0)
	        replicateSDSProps_.add(prop);

	    properties_[propCount_++] = prop;

	    addPropertyToMap(mPropertiesByName_, prop.getName(), prop, isSpecial);

	    CMPropertyMeaning propertyMeaning = prop.getMeaning();
	    if (propertyMeaning != null)
	    {
	        addPropertyToMap(mPropertiesByMeaning_, propertyMeaning, prop, isSpecial);
	    }

	    // Growing right after a store keeps a free slot for the next call; starting from 200
	    // slots, the 200th property raises the capacity to 250.
	    if (propCount_ == properties_.length)
	    {
	        // Grow the property array when it is full
	        CMProperty[] newArray = new CMProperty[propCount_ + 50];
	        System.arraycopy(properties_, 0, newArray, 0, propCount_);
	        properties_ = newArray;
	    }

	    // Tables of store-ID based properties, except 'owner', are updated on copy
	    boolean updatePropertyOnCopy = (prop.isStoreIDBased() && (!prop.getName().equals("owner")));

	    // Every column's table is reported, so a property whose columns span several tables
	    // registers each of them; when psets_ is null, no tables are recorded.
	    if (prop.columnCount() > 0 && psets_ != null)
	    {
	        for( int colIdx = 0; colIdx != prop.columnCount(); colIdx++ )
	        {
	            psets_.addTable( prop.getColumn(colIdx).getTable(),updatePropertyOnCopy);
	        }
	    }
	    return prop;
	}

	/**
	 * Keeps one list of properties per key, so one name or meaning can map to several properties;
	 * a special property goes to the front, ahead of entries added before it, and others are
	 * appended in load order.
	 */
	private <T> void addPropertyToMap(Map<T, List<CMProperty>> map, T key, CMProperty value, boolean isSpecial)
	{
	    List<CMProperty> propertyArray = map.get(key);
	    if (propertyArray == null)
	    {
	        propertyArray = new ArrayList<CMProperty>();
	        propertyArray.add(value);
	        map.put(key,propertyArray);
	    }
	    else if (isSpecial)
	    {
	        map.put(key, propertyArray);
	        propertyArray.add(0,value);
	    }
	    else
	    {
	        propertyArray.add(value);
	    }
	}

	public CMDbEnumerationSet enumerationSet()
	{
		return enumSet_;
	}

	
	public CMDbObjectClasses objectClasses()
	{
		return this.objectClasses_;
	}
	
}
