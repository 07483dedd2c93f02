/*
 * Declares the contract for a property definition: queries for its flags, limits, type, owning
 * class, property set and related properties such as subproperties, index and multilingual
 * counterparts. setIsSpecial and setIsSystem are the only setters it declares. A few queries
 * depend on context passed in: isWriteable takes the update flag and object class,
 * isValidEnumValue takes a class filter and a value, and canReferenceClass takes a class.
 * getPropertyHandler is the only declared method that can throw CMException.
 */
package com.norbevia.cm.properties;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreAcquiredPropertiesHandler;
import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.CMPropertyHandler;
import com.norbevia.cm.server.CMException;

import java.util.ArrayList;
import java.util.List;

public interface ICMProperty
{
	String getTrustAccessLevel();

	boolean hasMeaning(CMPropertyMeaning meaning);

	CMPropertyMeaning getMeaning();

	CMObjectClass getObjectClass();

	void setIsSpecial(boolean value);

	boolean isSpecial();

	boolean isStoreIDBased();

	boolean mustBeSysAdminToSet();

	boolean isComplexType();

	boolean hasStoreIDBasedSubproperty();
	void setIsSystem(boolean value);

	boolean getIsSystem();

	String getName();

	byte[] getNameBA();
	
	boolean isUpdateable();

	boolean isSearchable();

	boolean isCountable();

	boolean isRefsSecurity();

	boolean isMultivalued();

	boolean isInheritable();

	boolean isDisabled();

	int getMaxLength();

	int getMaxOccurs();

	boolean isCached();

	CMPropertyTypes.Type getType();

	boolean isExternal();

	/**
	 * The answer can differ between create and update and between object classes, so callers must
	 * supply both.
	 */
	boolean isWriteable(boolean isUpdate, CMObjectClass objectClass);

	boolean isInternal();

	boolean isObsolete();

	CMPropertySet getPropertySet();

	boolean affectsModificationTime();

	boolean requiresReadAccess();

	boolean requiresWriteAccess();

	boolean isShortcutProperty();

	boolean isEnumeration();

	boolean isValidEnumValue(CMObjectClass objectClassFilter, String strValue);
	
	String getNamespacePrefix();

	boolean isScalor();

	boolean isIndexable();

	boolean isSynchromeshMonitored();

	boolean isSynchromeshPayload();

	boolean isDefaultMultilingualProperty();

	CMProperty getLocaleIdProp();

	boolean isMultilingualRelated();

	String getNameInTable();

	CMProperty getDefaultMultilingualProperty();

	CMProperty getMultilingualProperty();

	boolean canBeAttachment();

	boolean requiresProxies();

	String getBehaviourName();

	List<Object> getBehaviourParms();

	CMDbStoreDataSerializer getDataSerializer();

	boolean hasSubproperties();

	ArrayList<? extends CMProperty> getSubproperties();

	ArrayList<? extends CMProperty> getSubpropertiesAndSelf();

	CMProperty getIndexProperty();

	boolean canReferenceClass(CMObjectClass objectClass);

	ArrayList<String> getSupportedEnumValues();

	int getEnumValueBitIndex(String enumValueName);

	int getMaxBitIndex();

	/**
	 * Takes a locator count, a store and an acquired-properties handler, and may fail with
	 * CMException.
	 */
	CMPropertyHandler getPropertyHandler(int propertyDiskLocatorCount, CMDbStore store,
			CMDbStoreAcquiredPropertiesHandler acquiredPropertyTempFilesToDelete) throws CMException;
	
	boolean isQuickLookupProperty();
}
