package com.norbevia.cm.properties;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreAcquiredPropertiesHandler;
import com.norbevia.cm.dbstore.CMPropertyHandler;
import com.norbevia.cm.server.CMException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base descriptor for one content-store property, filled in by subclasses. The public static
 * fields act as singletons, so the code compares properties by identity (==) rather than equals();
 * a field left null never matches.
 */
public abstract class CMProperty implements ICMProperty {
	
	/**
	 * Fields with a leading underscore are companion properties, such as the locale-id columns
	 * returned by getLocaleIdProp().
	 */
	public static CMProperty _ARCHIVESTATUS;
	public static CMProperty _BESTFORMATMATCHRANK;
	public static CMProperty _BESTLOCALEMATCHRANK;
	public static CMProperty _CMID;
	public static CMProperty _DEFAULTDESCRIPTIONLOCALEID;
	public static CMProperty _DEFAULTNAMELOCALEID;
	public static CMProperty _DEFAULTSCREENTIPLOCALEID;
	public static CMProperty _DEFAULTTRIGGERDESCRIPTIONLOCALEID;
	public static CMProperty _FIRSTLOGONNAME;
	public static CMProperty _HASRECIPIENTS;
	public static CMProperty _HASRECIPIENTSEMAIL;
	public static CMProperty _ISBURSTOUTPUT;
	public static CMProperty _ISRECIPIENT;
	public static CMProperty _OTHERRECIPIENTS;
	public static CMProperty _RECIPIENTS;
	
	public static CMProperty ACTIVE;
	public static CMProperty ACTUALCOMPLETIONTIME;
	public static CMProperty ACTUALEXECUTIONTIME;
	public static CMProperty ADVANCEDSETTINGS;
	public static CMProperty ANCESTORS;
	public static CMProperty ASOFTIME;
	public static CMProperty BASE;
	public static CMProperty BURSTKEY;
	public static CMProperty CACHEDCACERTIFICATES;
	public static CMProperty CAMIDENTITY;
	public static CMProperty CAPABILITIES;
	public static CMProperty CAPACITY;
	public static CMProperty COMMONSYMMETRICKEY;
	public static CMProperty CONNECTIONSTRING;
	public static CMProperty CONSUMERS;
	public static CMProperty CONTACT;
	public static CMProperty CONTACTEMAIL;
	public static CMProperty CONTENTLOCALE;
	public static CMProperty CREATIONTIME;
	public static CMProperty CREDENTIAL;
	public static CMProperty CREDENTIALNAMESPACES;
	public static CMProperty CREDENTIALS;
	public static CMProperty DAILYPERIOD;
	public static CMProperty DATABLOCKS;
	public static CMProperty DATASOURCECONNECTIONNAME;
	public static CMProperty DATASOURCENAME;
	public static CMProperty DEFAULTDESCRIPTION;
	public static CMProperty DEFAULTNAME;
	public static CMProperty DEFAULTSCREENTIP;
	public static CMProperty DEFAULTTRIGGERDESCRIPTION;
	public static CMProperty DEPLOYEDOBJECTANCESTORDEFAULTNAMES;
	public static CMProperty DEPLOYEDOBJECTCLASS;
	public static CMProperty DEPLOYEDOBJECTDEFAULTNAME;
	public static CMProperty DEPLOYEDOBJECTSTATUS;
	public static CMProperty DEPLOYEDOBJECTUSAGE;
	public static CMProperty DEPLOYEDOBJECT;
	public static CMProperty DEPLOYMENTOPTIONS;
	public static CMProperty DESCRIPTION;
	public static CMProperty DETAIL;
	public static CMProperty DETAILTIME;
	public static CMProperty DISABLED;
	public static CMProperty DISPATCHERPATH;
	public static CMProperty DISPLAYSEQUENCE;
	public static CMProperty DISTRIBUTIONMEMBERS;
	public static CMProperty DOCUMENTID;
	public static CMProperty EFFECTIVEGLOBALPARAMETERS;
	public static CMProperty ENDDATE;
	public static CMProperty ENDTYPE;
	public static CMProperty EVENTID;
	public static CMProperty EVERYNPERIODS;
	public static CMProperty EXECUTIONDETAILS;
	public static CMProperty EXPIRATIONTIME;
	public static CMProperty FORMAT;
	public static CMProperty HASCHILDREN;
	public static CMProperty HASMESSAGE;
	public static CMProperty HIDDEN;
	public static CMProperty ID;
	public static CMProperty IDENTITY;
	public static CMProperty LASTCONFIGURATIONMODIFICATIONTIME;
	public static CMProperty LOCALE;
	public static CMProperty MAXIMUMDETAILSEVERITY;
	public static CMProperty MEMBERS;
	public static CMProperty MESSAGE;
	public static CMProperty METADATAMODEL;
	public static CMProperty METADATAMODELPACKAGE;
	public static CMProperty MODEL;
	public static CMProperty MODIFICATIONTIME;
	public static CMProperty MODULE;
	public static CMProperty MONTHLYABSOLUTEDAY;
	public static CMProperty MONTHLYRELATIVEDAY;
	public static CMProperty MONTHLYRELATIVEWEEK;
	public static CMProperty NAME;
	public static CMProperty NAMESPACEFORMAT;
	public static CMProperty OBJECTCLASS;
	public static CMProperty OPTIONS;
	public static CMProperty OWNER;
	public static CMProperty OWNERPASSPORT;
	public static CMProperty PACKAGEBASE;
	public static CMProperty PARAMETERS;
	public static CMProperty PARENT;
	public static CMProperty PERMISSIONS;
	public static CMProperty POLICIES;
	public static CMProperty PORTALPAGES;
	public static CMProperty PORTALPREFERENCES;
	public static CMProperty POSITION;
	public static CMProperty PRODUCTLOCALE;
	public static CMProperty RECIPIENTS;
	public static CMProperty RECIPIENTSEMAIL;
	public static CMProperty REPOSITORYCREDENTIALS;
	public static CMProperty REPOSITORYRULES;
	public static CMProperty REQUESTEDEXECUTIONTIME;
	public static CMProperty RESOURCELOCATION;
	public static CMProperty RETENTIONS;
	public static CMProperty ROUTINGHINTS;
	public static CMProperty ROUTINGSERVERGROUP;
	public static CMProperty ROUTINGSERVERGROUPEDITION;
	public static CMProperty ROUTINGTABLE;
	public static CMProperty RUNASOWNER;
	public static CMProperty RUNOPTIONS;
	public static CMProperty RUNWITHOWNERCAPABILITIES;
	public static CMProperty SCREENTIP;
	public static CMProperty SEARCHPATH;
	public static CMProperty SEARCHPATHFORURL;
	public static CMProperty SECURITYMEMBERS;
	public static CMProperty SEVERITY;
	public static CMProperty SPECIFICATION;
	public static CMProperty STARTASACTIVE;
	public static CMProperty STARTDATE;
	public static CMProperty STATUS;
	public static CMProperty STOREID;
	public static CMProperty TAGS;
	public static CMProperty TASKID;
	public static CMProperty TENANTID;
	public static CMProperty TENANTMEMBERS;
	public static CMProperty TIMEZONEID;
	public static CMProperty TRIGGERDESCRIPTION;
	public static CMProperty TRIGGERNAME;
	public static CMProperty TYPE;
	public static CMProperty USAGE;
	public static CMProperty USEACCESSIBILITYFEATURES;
	public static CMProperty USER;
	public static CMProperty USERCAPABILITIES;
	public static CMProperty USERCAPABILITY;
	public static CMProperty USERCAPABILITYPOLICIES;
	public static CMProperty USERNAME;
	public static CMProperty USERPROFILESETTINGS;
	public static CMProperty VERSION;
	public static CMProperty VIEWED;
	public static CMProperty WEEKLYFRIDAY;
	public static CMProperty WEEKLYMONDAY;
	public static CMProperty WEEKLYSATURDAY;
	public static CMProperty WEEKLYSUNDAY;
	public static CMProperty WEEKLYTHURSDAY;
	public static CMProperty WEEKLYTUESDAY;
	public static CMProperty WEEKLYWEDNESDAY;
	public static CMProperty YEARLYABSOLUTEDAY;
	public static CMProperty YEARLYABSOLUTEMONTH;
	public static CMProperty YEARLYRELATIVEDAY;
	public static CMProperty YEARLYRELATIVEMONTH;
	public static CMProperty YEARLYRELATIVEWEEK;
	
	
	
	
	/**
	 * Kinds reported by CT_ values; 0 means the kind was not determined.
	 */
	public static final int CT_UNKNOWN   = 0;
	public static final int CT_HARDCODED = 1;
	public static final int CT_PROPERTY  = 2;
	
	
	//
	// The following constants name the different value-resolvers (behaviours) of a property
	//

	// Resolves via basedOn-property
	public static final String BEHAVIOUR_BASEDON = "basedOn";

	// Resolves according to a "predicate" expression from parameterString
	public static final String BEHAVIOUR_EVALPREDICATE = "evalPredicate";

	// Resolves using result of DB query using a predicate expression (similar to BEHAVIOUR_EVALPREDICATE)
	public static final String BEHAVIOUR_EVALDBPREDICATE = "evalDBPredicate";

	// Resolves whether the value of a property is not null
	public static final String BEHAVIOUR_ISNOTNULL = "isNotNULL";

	// Special case that matches locale-values for multi-lingual properties
	public static final String BEHAVIOUR_MATCHLOCALE = "matchLocale";

	// Special case that matches locale-values for multi-lingual properties (and returns the locale value as well)
	public static final String BEHAVIOUR_MATCHLOCALEGETLOCALE = "matchLocaleGetLocale";

	// Special case that will store the given parameterString in the retrieved value
	public static final String BEHAVIOUR_PARAMETER_STRING          = "parameterString";

	// Special case that will store the given parameterString as a boolean in the retrieved value
	public static final String BEHAVIOUR_PARAMETER_BOOLEAN         = "parameterBoolean";

	// Special case that will store the given parameterString as a property value in the retrieved value
	public static final String BEHAVIOUR_PARAMETER_PROPERTYVALUE   = "parameterPropertyValue";

	// Resolves the format rank of the current property
	public static final String BEHAVIOUR_RANKFORMAT = "rankFormat";

	// Resolves the locale rank of the current property
	public static final String BEHAVIOUR_RANKLOCALE                = "rankLocale";

	protected String  name_;
	protected byte[]  baName_;
	protected boolean updateable_;
	protected boolean searchable_;
	protected boolean countable_;
	protected boolean isRefsSecurity_;
	protected CMPropertyTypes.Type  type_;
	protected int     maxLength_;
	protected boolean inheritable_;
	protected boolean multivalued_;
	protected boolean isExternal_;
	// TODO - Figure out if we need the 2 different "external" flags.
	protected boolean isExternalizable;
	protected boolean disabled_;
	/**
	 * -1 means no upper bound on occurrences was set.
	 */
	protected int     maxOccurs_ = -1;
	protected boolean isInternal_;
	protected boolean isObsolete_;
	/**
	 * Defaults to true, so a subclass must clear it explicitly to allow reading without read
	 * access.
	 */
	protected boolean requiresReadAccess_ = true;

	// The short name (without table and column prefix) of the property as used in the table! Could be null
	protected String  propNameInTable_;

	protected boolean isSpecial_;
	protected boolean isSystem_;

	/**
	 * Together with isRefsSecurity_ and the STOREID flags, this decides isIndexReference().
	 */
	protected boolean isIndexable_ = false;

	protected boolean isSynchromeshMonitored_;
	protected boolean isSynchromeshPayload_;

	// When true, this will not just bring up the STOREID property value.
	//  It will make the code use the STOREIDs of the values.
	protected boolean isStoreIDBased_;
	protected boolean isComplexType_;
	protected boolean hasStoreIDBasedSubproperty_;


	// Name of the PropertyHandler class (to be instantiated reflectively) for this property
	// Is set through setPropertyHandlerName().
	private String    propertyHandler_;

	// Cached constructor of the PropertyHandler class
	private Constructor<?> propertyHandlerConstructor_;

	protected String trustAccessLevel_;
	protected boolean mustBeSysAdminToSet;


	// Whether changing this property affects the modification time
	protected boolean affectsModTime_;

	protected CMPropertyMeaning propertyMeaning_;
	protected CMObjectClass objectClass_;

	@Override
	public String getTrustAccessLevel() {
		return trustAccessLevel_;
	}

	/** Returns true if this property has a particular meaning
	 */
	@Override
	public boolean hasMeaning(CMPropertyMeaning meaning) {
		// Meanings are shared static instances, so the identity test below is enough; a property
		// with no meaning matches nothing, not even a null argument.
		if (propertyMeaning_ == null) return false;
		return propertyMeaning_ == meaning;
	}

	/** Returns the meaning of this property
	 */
	@Override
	public final CMPropertyMeaning getMeaning() {
		return propertyMeaning_;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.properties.ICMProperty#getObjectClass()
	 */
	@Override
	public CMObjectClass getObjectClass()
	{
		return objectClass_;
	}



	/* (non-Javadoc)
	 * @see com.norbevia.cm.properties.ICMProperty#setIsSpecial(boolean)
	 */
	@Override
	public void setIsSpecial(boolean isSpecial) {
		isSpecial_ = isSpecial;
	};



	/* (non-Javadoc)
	 * @see com.norbevia.cm.properties.ICMProperty#isSpecial()
	 */
	@Override
	public boolean isSpecial() {
		return isSpecial_;
	}



	/* (non-Javadoc)
	 * @see com.norbevia.cm.properties.ICMProperty#isStoreIDBased()
	 */
	@Override
	public boolean isStoreIDBased() {
		return isStoreIDBased_;
	}



	/* (non-Javadoc)
	 * @see com.norbevia.cm.properties.ICMProperty#mustBeSysAdminToSet()
	 */
	@Override
	public boolean mustBeSysAdminToSet()
	{
		return mustBeSysAdminToSet;
	}


	/**
	 * True when this property represents a complex type (containing other properties)
	 */
	@Override
	public boolean isComplexType() {
		return isComplexType_;
	}



	/**
	 * True if this (complex type) property has subproperties that are storeIDBased.
	 */
	@Override
	public boolean hasStoreIDBasedSubproperty() {
		return hasStoreIDBasedSubproperty_;
	}



	/* (non-Javadoc)
	 * @see com.norbevia.cm.properties.ICMProperty#setIsSystem(boolean)
	 */
	@Override
	public void setIsSystem(boolean IsSystem) {
		isSystem_ = IsSystem;
	}



	/**
	 * The isSystem indicator relates to properties that are created by the CM-system itself as part of making
	 * the system behave as it should. Applications using data should avoid retrieving or displaying these properties.
	 */
	@Override
	public boolean getIsSystem() {
		return isSystem_;
	}



	@Override
	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.cm.properties.ICMProperty#getName()
	 */
		public String getName() { return name_; }


	@Override
	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.cm.properties.ICMProperty#getNameBA()
	 */
		public byte[] getNameBA() { return baName_; }

	@Override
	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.cm.properties.ICMProperty#isUpdateable()
	 */
		public boolean isUpdateable() { return updateable_; }

	@Override
	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.cm.properties.ICMProperty#isSearchable()
	 */
		public boolean isSearchable() { return searchable_; }

	@Override
	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.cm.properties.ICMProperty#isCountable()
	 */
		public boolean isCountable() { return countable_; }

	@Override
	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.cm.properties.ICMProperty#isRefsSecurity()
	 */
		public boolean isRefsSecurity() { return isRefsSecurity_; }

	@Override
	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.cm.properties.ICMProperty#isMultivalued()
	 */
		public boolean isMultivalued() { return multivalued_; }

	@Override
	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.cm.properties.ICMProperty#isInheritable()
	 */
		public boolean isInheritable() { return inheritable_; }

	@Override
	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.cm.properties.ICMProperty#isDisabled()
	 */
		public boolean isDisabled() { return disabled_; }

	@Override
	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.cm.properties.ICMProperty#getMaxLength()
	 */
		public int getMaxLength() { return maxLength_; }

	@Override
	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.cm.properties.ICMProperty#getMaxOccurs()
	 */
		public int getMaxOccurs() { return maxOccurs_; }

	@Override
	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.cm.properties.ICMProperty#isCached()
	 */
		public boolean isCached() { return false; } // TODO cache or not?

	@Override
	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.cm.properties.ICMProperty#getType()
	 */
		public CMPropertyTypes.Type getType() { return type_; }

	@Override
	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.cm.properties.ICMProperty#isExternal()
	 */
		public boolean isExternal() { return isExternal_; }

	@Override
	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.cm.properties.ICMProperty#isWriteable(boolean,
	 *      com.norbevia.cm.properties.CMObjectClass)
	 */
		public boolean isWriteable(boolean isExternalObject, CMObjectClass containingClass) {

		// Not updateable overrides every exception below; the remaining checks can only narrow
		// writability further.
		if (!isUpdateable()) {
			return false;
		}

		// PARAMETERS is read-only on accounts, even though it is otherwise updateable.
		if (this == PARAMETERS && containingClass == CMObjectClass.ACCOUNT) {
			// TODO: Fix - this should be part of the rule property/objectClass,
			// handle it for now

			return false;
		}

		// Because && binds tighter than ||, the account exclusion applies only to TENANTID. NAME
		// and DEFAULTNAME are read-only on every external object and namespace, including
		// accounts. TENANTID stays writable on accounts.
		if ((isExternalObject || containingClass == CMObjectClass.NAMESPACE)
				&& (this == NAME || this == DEFAULTNAME || this == TENANTID && containingClass != CMObjectClass.ACCOUNT)) {

			// For external objects and namespaces, the names are read-only; TENANTID can only be updated for Accounts.
			return false;
		}

		return true;
	}

	@Override
	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.cm.properties.ICMProperty#isInternal()
	 */
		public boolean isInternal() { return isInternal_; }

	@Override
	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.cm.properties.ICMProperty#isObsolete()
	 */
		public boolean isObsolete() { return isObsolete_; }

	@Override
	/* (non-Javadoc)
	 * @see com.norbevia.cm.properties.ICMProperty#affectsModificationTime()
	 */
	public boolean affectsModificationTime() {
		return this.affectsModTime_;
	}

	@Override
	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.cm.properties.ICMProperty#requiresReadAccess()
	 */
		public boolean requiresReadAccess() { return requiresReadAccess_; }

	@Override
	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.cm.properties.ICMProperty#requiresWriteAccess()
	 */
		public boolean requiresWriteAccess() {
		// POLICIES is the only property that can be changed without write access to the object.
		return (this != POLICIES);
	}

	@Override
	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.cm.properties.ICMProperty#isShortcutProperty()
	 */
		public boolean isShortcutProperty() {
		// These four properties belong to shortcut objects themselves rather than to their
		// targets.
		return (this == DEFAULTNAME || this == ANCESTORS || this == OBJECTCLASS || this == POLICIES);
	}

	@Override
	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.cm.properties.ICMProperty#isEnumeration()
	 */
		public boolean isEnumeration() {
		// Base properties are never enumerations; subclasses that are must override both this and
		// isValidEnumValue.
		return false;
	}

	@Override
	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.norbevia.cm.properties.ICMProperty#isValidEnumValue(com.norbevia
	 * .cm.properties.CMObjectClass, java.lang.String)
	 */
		public boolean isValidEnumValue(CMObjectClass objectClass, String value) {
		return false;
	}



	@Override
	/* (non-Javadoc)
	 * @see com.norbevia.cm.properties.ICMProperty#getNamespacePrefix()
	 */
	public String getNamespacePrefix()
	{
		// type_ must be set before this is called, or a NullPointerException follows.
		return type_.getNamespacePrefix();
	}



	@Override
	/* (non-Javadoc)
	 * @see com.norbevia.cm.properties.ICMProperty#isScalor()
	 */
	public boolean isScalor() {
		return type_.isScalor();
	}



	@Override
	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.cm.properties.ICMProperty#isIndexable()
	 */
		public boolean isIndexable() {
		return isIndexable_;
	}

	@Override
	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.cm.properties.ICMProperty#isSynchromeshMonitored()
	 */
		public boolean isSynchromeshMonitored() {
		return isSynchromeshMonitored_;
	}

	@Override
	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.cm.properties.ICMProperty#isSynchromeshPayload()
	 */
		public boolean isSynchromeshPayload() {
		return isSynchromeshPayload_;
	}



	public boolean isIndexReference() {
		// The property counts as an index reference only when it is indexable, carries no security
		// references, and stores STOREIDs directly or through a subproperty.
		return isIndexable_ && !isRefsSecurity_ && (isStoreIDBased_ || hasStoreIDBasedSubproperty_);
	}



	@Override
	public boolean isDefaultMultilingualProperty() {
		// When a given property supports multi-lingualism, the system will store it in a way that
		//   it remembers all the language versions of that property. But the prop itself is
		//   still singleValued - UNLESS it is defined to be "multivalued" to support underlying storage
		//   of the different languages (like DEFAULTNAME).
		// The semantics to differentiate between these two types of multivalued-ness are :
		//  -- Default-multilingual properties ARE singlevalued but get stored in the database in "multiple"
		//     form
		//  -- Multilingual properties are truly multivalued and hence not supported for the client right now...
		//     So the client will simply not even see them and only the "default" version of them.
		String behaviourName = getBehaviourName();
		// Only the matchLocale behaviour counts, because the value is compared by exact string.
		// matchLocaleGetLocale does not qualify.
		return (behaviourName != null) && behaviourName.equals(BEHAVIOUR_MATCHLOCALE);
	}



	@Override
	public CMProperty getLocaleIdProp() {
		CMProperty localeIdProp = null;

		// Only these four default-multilingual properties have a locale-id companion; every other
		// property returns null.
		if (this == DEFAULTDESCRIPTION)
			localeIdProp = _DEFAULTDESCRIPTIONLOCALEID;
		else if (this == DEFAULTSCREENTIP)
			localeIdProp = _DEFAULTSCREENTIPLOCALEID;
		else if (this == DEFAULTNAME)
			localeIdProp = _DEFAULTNAMELOCALEID;
		else if (this == DEFAULTTRIGGERDESCRIPTION)
			localeIdProp = _DEFAULTTRIGGERDESCRIPTIONLOCALEID;
		return localeIdProp;
	}



	@Override
	public boolean isMultilingualRelated() {
		// Only when this property is stored separately under its own name in the table
		return (propNameInTable_ != null);
	}



	@Override
	public String getNameInTable() {
		return propNameInTable_;
	}



	// Subclasses are supposed to fill in the fields
	protected CMProperty() {}



	/* Static Class Methods */

	public static void resetPublicStaticFields() throws IllegalArgumentException, IllegalAccessException {
		// Clear all public static CMProperty fields via reflection
		// to make sure nothing is left over.


		Field[] fields = CMProperty.class.getDeclaredFields();
		// Only public static fields of exact type CMProperty are cleared. The subclass-typed CT_
		// constants and the String constants are left untouched, so a reload can reassign every
		// property field.
		for (int i = 0; i < fields.length; i++)
		{

			Field field = fields[i];
			int flags = field.getModifiers();
			if (Modifier.isStatic(flags) && Modifier.isPublic(flags)) {
				if (field.getType() == CMProperty.class)
					field.set(null, null);

			}

		}
	}



	protected void setPropertyHandlerName(String handler) {
		// A null name is ignored and leaves any existing handler in place, rather than falling
		// back to the plain handler.
		if (handler != null)
		{
			// Handler names are relative to the dbstore package; "Foo" becomes
			// "com.norbevia.cm.dbstore.Foo".
			propertyHandler_ = "com.norbevia.cm.dbstore." + handler;
			propertyHandlerConstructor_ = null;
		}
	}



	@Override
	public CMPropertyHandler getPropertyHandler(int cmid, CMDbStore store, CMDbStoreAcquiredPropertiesHandler acquiredProperties) throws CMException {
		// Creates the handler class configured for this property, or a plain CMPropertyHandler otherwise

		if (propertyHandler_ != null) {
			// propertyHandler_ is the classname for our CMPropertyHandler to instantiate for this property...

			try {
				if (propertyHandlerConstructor_ == null) {
					// The constructor is resolved once and cached for later calls. The target
					// class must declare exactly (int, CMDbStore,
					// CMDbStoreAcquiredPropertiesHandler, CMProperty).
					Class<?> clazz = Class.forName(propertyHandler_);
					propertyHandlerConstructor_ = clazz.getDeclaredConstructor(new Class[] { int.class, CMDbStore.class, CMDbStoreAcquiredPropertiesHandler.class, CMProperty.class });
				}

				return (CMPropertyHandler) propertyHandlerConstructor_.newInstance(new Object[] { new Integer(cmid), store, acquiredProperties, this });
			} catch (Exception ex) {
				// Any failure in lookup, access or construction becomes one CMException that names
				// this property; the cause is kept as ex.
				throw new CMException(ex, "cmFailedToInitializePropertyHandler",
						new CMException.Parm[] { new CMException.Parm("Property", name_) });
			}
		} else {
			return new CMPropertyHandler(cmid, store, acquiredProperties, this);
		}
	}



	@Override
	public boolean isQuickLookupProperty() {
		// Properties whose values are looked up directly by value.
		return ((this == DISPATCHERPATH) || (this == TASKID) || (this == EVENTID) || (this == DOCUMENTID));
	}
}
