package com.norbevia.cm.properties;

import com.norbevia.cm.constants.CMError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Contains attribute information for one object class within CM
 * 
 * 
 */
public class CMObjectClass implements CMPropertyValue {

	// Object Classes for BIBUS Objects
	// Each object class that must be referenced in Java code is declared as a static CMObjectClass.
	public static CMObjectClass _DELETEDOBJECTFOLDER;
	public static CMObjectClass _DELETEDOBJECT;
	public static CMObjectClass ACCOUNT;
	public static CMObjectClass ADMINFOLDER;
	public static CMObjectClass AGENTDEFINITION;
	public static CMObjectClass AGENTDEFINITIONVIEW;
	public static CMObjectClass ALIASROOT;
	public static CMObjectClass ANALYSIS;
	public static CMObjectClass ANNOTATION;
	public static CMObjectClass ANNOTATIONFOLDER;
	public static CMObjectClass ARCHIVELOCATION;
	public static CMObjectClass AUTHOREDPOWERPLAY8REPORT;
	public static CMObjectClass AUTHOREDREPORT;
	public static CMObjectClass BASEDATAINTEGRATIONTASK;
	public static CMObjectClass BASEMODULE;
	public static CMObjectClass BASEPOWERPLAY8REPORT;
	public static CMObjectClass BASEREPORT;
	public static CMObjectClass BATCHREPORTSERVICE;
	public static CMObjectClass CACHEOUTPUT;
	public static CMObjectClass CAPABILITY;
	public static CMObjectClass CATALOG;
	public static CMObjectClass CONFIGURATION;
	public static CMObjectClass CONFIGURATIONFOLDER;
	public static CMObjectClass CONTACT;
	public static CMObjectClass CONTENT;
	public static CMObjectClass CONTENTMANAGERSERVICE;
	public static CMObjectClass CONTENTTASK;
	public static CMObjectClass CREDENTIAL;
  public static CMObjectClass DASHBOARD;
  public static CMObjectClass DATASET2;
  public static CMObjectClass DATASOURCE;
  public static CMObjectClass DATASOURCECONNECTION;
  public static CMObjectClass DATASOURCESCHEMA;
  public static CMObjectClass DATASOURCECREDENTIAL;
  public static CMObjectClass DATASOURCEFILECONNECTION;
  public static CMObjectClass DATASOURCENAMEBINDING;
  public static CMObjectClass DATASOURCESIGNON;
	public static CMObjectClass DEPLOYMENTDETAIL;
	public static CMObjectClass DIRECTORY;
	public static CMObjectClass DISPATCHER;
	public static CMObjectClass DISTRIBUTIONLIST;
	public static CMObjectClass EXPORTDEPLOYMENT;
	public static CMObjectClass FOLDER;
	public static CMObjectClass GENERICDOCUMENT;
	public static CMObjectClass GRAPHIC;
	public static CMObjectClass GROUP;
	public static CMObjectClass HISTORY;
	public static CMObjectClass HISTORYDETAIL;
	public static CMObjectClass HISTORYDETAILREQUESTARGUMENTS;
	public static CMObjectClass IMPORTDEPLOYMENT;
	public static CMObjectClass INSTALLEDCOMPONENT;
	public static CMObjectClass JOBDEFINITION;
	public static CMObjectClass JOBSTEPDEFINITION;
	public static CMObjectClass LAUNCHABLE;
	public static CMObjectClass LOGSERVICE;
	public static CMObjectClass MODEL;
	public static CMObjectClass MODELVIEW;
	public static CMObjectClass MODULE;
	public static CMObjectClass MRUFOLDER;
	public static CMObjectClass NAMESPACE;
	public static CMObjectClass NAMESPACEFOLDER;
	public static CMObjectClass OUTPUT;
	public static CMObjectClass PACKAGE;
	public static CMObjectClass PAGE;
	public static CMObjectClass PAGELET;
	public static CMObjectClass PAGELETFOLDER;
	public static CMObjectClass PAGELETINSTANCE;
	public static CMObjectClass PORTAL;
	public static CMObjectClass PORTALPACKAGE;
	public static CMObjectClass PORTALSKINFOLDER;
	public static CMObjectClass PORTLET;
	public static CMObjectClass PORTLETFOLDER;
	public static CMObjectClass PORTLETINSTANCE;
	public static CMObjectClass PORTLETPRODUCER;
	public static CMObjectClass PRINTER;
	public static CMObjectClass PRODUCTCAPABILITY;
	public static CMObjectClass QUERY;
	public static CMObjectClass REPORT;
	public static CMObjectClass REPORTCACHE;
	public static CMObjectClass REPORTMETADATA;
	public static CMObjectClass REPORTMETADATACACHE;
	public static CMObjectClass REPORTSERVICE;
	public static CMObjectClass REPORTVERSION;
	public static CMObjectClass REPORTVIEW;
	public static CMObjectClass ROLAPDATASOURCE;
	public static CMObjectClass ROLAPVIRTUALDATASOURCE;
	public static CMObjectClass ROLE;
	public static CMObjectClass ROOT;
	public static CMObjectClass RESOURCEFOLDER;
	public static CMObjectClass RUNTIMESTATE;
	public static CMObjectClass SCHEDULE;
	public static CMObjectClass SECUREDFEATURE;
	public static CMObjectClass SECUREDFUNCTION;
	public static CMObjectClass SESSION;
	public static CMObjectClass SMARTSMODULE;
	public static CMObjectClass SQL;
	public static CMObjectClass STOREDPROCEDURETASK;
	public static CMObjectClass SUBSCRIPTIONFOLDER;
	public static CMObjectClass TENANT;
	public static CMObjectClass TENANTS;
	public static CMObjectClass TRANSIENTSTATEFOLDER;
	public static CMObjectClass UPLOADEDFILE;
	public static CMObjectClass URL;

	/** Static constant representing an unlimited maximum occurrence specification **/
	public static int MAX_OCCURS_UNLIMITED = Integer.MAX_VALUE;

	/**
	 * returns a object class based on its id
	 * @param id -- CMObjectClass identifier
	 * @return object class
	 */
	public static CMObjectClass getObjectClassByID(int id) { return classIdMap.get(id); }

	/**
	 * provides mapping for object class lookup by id
	 */
	private static Map<Integer, CMObjectClass> classIdMap = new HashMap<Integer, CMObjectClass>();

    /**
	 * Object Class name
	 */
	protected String name_;

	/**
	 * object class name in UTF-8 encoding
	 */
	protected byte[] baName_;

	/**
	 * Object Class ID
	 */
	protected int id_;

	/**
	 * Class' cache literal
	 */
	protected String sCacheLiteral_;

	/**
	 * True if a class is an internal-only object classes
	 */
	protected boolean isInternal_;

	/**
	 * True if a class is to be deleted or deprecated in the future
	 */
	protected boolean isObsolete_;

	/**
	 * True if a class can have a Norbevia NS id in its path.
	 */
	protected boolean hasNorbeviaNSID_;
	
	/**
	 * true if objects of the class are archivable. A subset of all persistent objects
	 */
	protected boolean isArchivable_;

	/**
	 * true if objects of the class are archivable version. A subset of archivable objects.
	 */
	protected boolean isArchivableVersion_;

	/**
 	 * True when the external representation of the class is to be internalized/externalized into a separate table
 	 */
	protected boolean isDataExternalizable_;     	

	/** 
	 * True if the class is not deletable when a containing object is deleted 
	 */
	protected boolean isRetainable_;     	

	/**
	 * true if objects of the class are indexable  A sub-property of 'internal'
	 */
	protected boolean isIndexable_;

	/**
	 * true if objects of the class are synchromeshable
	 */
	protected boolean isSynchromeshable_;

	/**
	 * True when the name will be unique for all the objects in the store,
	 * False only enforced in a container.
	 */
	protected boolean hasGloballyUniqueName;

	/**
	 * Usage directions for the object class
	 */
	protected String usage_;

	/**
	 * Base class for this object class
	 */
	protected CMObjectClass baseClass_ = null;

	/**
	 * properties supported by the class
	 */
	protected CMProperty[] properties_;

	/**
	 * Properties that have been added to the class by class hierarchy and properties.
	 */
	protected HashSet<CMProperty> setProperties_;

	/**
	 * Properties mapped by name for this class and its super classes.
	 */
	protected HashMap<String, CMProperty> propertiesByName_;

	/**
	 * Properties mapped by meaning for this class and its super classes.
	 */
	protected HashMap<CMPropertyMeaning, CMProperty> propertiesByMeaning_;

	/**
	 * List of properties with a default value.
	 */
	protected HashSet<CMProperty> propertiesWithDefaultValue_;
	
	/**
	 * Describes a class whose objects may be children of this class.
	 */
	protected static class ChildClass {
 		/**
 		 * Contains direct references of valid child classes
 		 */
		public CMObjectClass theClass_;

 		/**
 		 * Contains minimum number of occurrences required
 		 */
		public int minOccurs_;
		
 		/**
 		 * Contains maximum number of occurrences
 		 */
		public int maxOccurs_;

 		/**
 		 * Contains flag indicating if maxOccurs is is per tenant or across tenant
 		 */
		public boolean isPerTenantOccurs;
		
 		/**
 		 * Contains retention rule
 		 */
		public CMRetentionRule retentionRule_;

		public ChildClass(CMObjectClass cls, int min, int max, boolean perTenantOccurs, CMRetentionRule rule) {
			theClass_ = cls;
			minOccurs_ = min;
			maxOccurs_ = max;
			isPerTenantOccurs = perTenantOccurs;
			retentionRule_ = rule;
		}
	}

	/**
	 * Child classes that objects of this class can contain.
	 */
	protected ArrayList<ChildClass> validChildClasses_;

	/**
	 * Classes derived from this class.
	 */
	protected ArrayList<CMObjectClass> derivedClasses_;

	/**
	 * Virtual parent classes of this object class.
	 */
	protected Set<CMObjectClass> virtualParent_;
	
	/**
	 * The container for all the object classes
	 */
	protected CMObjectClasses objectClasses_;

	/**
	 * Returns true if this object class is for an external entity like an Account, NamespaceFolder, Namespace or Group
	 */
	public boolean isExternal(){
		// Compared by identity, so this relies on the static class fields holding the very
		// instances the store hands out.
		if ( this == ACCOUNT ||
				this == NAMESPACEFOLDER ||
				this == NAMESPACE ||
				this == GROUP ||
				this == ROLE ||
				this == DISTRIBUTIONLIST) {
			return true;
		}

		return false;
	}

	/**
	 * This method is called to verify that this object class supports an object policy.
	 * @return true if the class supports policies, false if not.
	 */
	public boolean isPolicyValid() {
		// Same list as isExternal except DISTRIBUTIONLIST, which is external but does not accept
		// policies.
		if ( this == ACCOUNT ||
				this == NAMESPACEFOLDER ||
				this == NAMESPACE ||
				this == GROUP ||
				this == ROLE) {
			return true;
		}

		return false;
	}

    /**
     * Determines if names for instances of this object class may not start with a colon.
     * This applies to roles, groups, distribution lists, contacts and namespace folders.
     *
     * @return true if names of this object class must not start with a colon, false otherwise
     */
    public boolean isNameStartsWithColonNotAllowed() {
    	return (this == ROLE || this == GROUP || this == DISTRIBUTIONLIST || this == CONTACT || this == NAMESPACEFOLDER);
    }

    
	/**
	 * Determines whether or not this object class has a property
	 * @param property -- The property to query
	 * @return boolean -- True if the property is available in the class
	 */
	public boolean hasProperty(ICMProperty property) {
		// Looks in this class's own properties first, then falls back once to the system
		// properties class.
		if (setProperties_.contains(property)) {
			return true;
		}
		
		else if (this != objectClasses_.sysPropsClass_) {
			return objectClasses_.sysPropsClass_.hasProperty(property);
		}
		else {
			return false;
		}
	}

	/**
	 * Determines whether or not this object class has a property
	 * @param propertyMeaning -- The property meaning
	 * @return boolean -- True if the property is available in the class
	 */
	public boolean hasProperty(CMPropertyMeaning propertyMeaning) {
		return (getProperty(propertyMeaning) != null);
	}

   	/**
	 * Finds a property
   	 * @param name -- The property name without the namespace part
   	 * @return the information associated with the property or the system properties class
   	 */
   	public CMProperty getProperty(String name)
   	{
   		// Names are matched without a namespace part; a miss on an ordinary class falls through to
   		// the system properties class, and null means neither has it.
   		CMProperty prop = this.propertiesByName_.get(name);

   		if ((prop == null) && (this != objectClasses_.sysPropsClass_)) {
   			prop = objectClasses_.sysPropsClass_.getProperty(name);
   		}

   		return prop;
	}

	/**
	 * Finds a property
	 * @param propertyMeaning -- The property meaning
	 * @return the information associated with the property or the system properties class
	 */
	public CMProperty getProperty(CMPropertyMeaning propertyMeaning)
   	{
   		// Same two-step lookup as by name, keyed on meaning instead.
   		CMProperty prop = this.propertiesByMeaning_.get(propertyMeaning);

   		if ((prop == null) && (this != objectClasses_.sysPropsClass_)) {
   			prop = objectClasses_.sysPropsClass_.getProperty(propertyMeaning);
   		}

   		return prop;
	}

	/**
	 * Return the name of the object class
	 * @return the name of the object class
	 */
	public String getName() {
		return name_;
	}

	/**
	 * Return the name of the object class in UTF-8 enconding
	 * @return the name of the object class in UTF-8 encoding
	 */
	public byte[] getNameBA() {
		return baName_;
	}
	
	/**
	 * Return the localized name of the object class
	 * @return the name of the object class
	 */
	public String getLocalizedName() {
		String name = CMError.getMessageInProductLocale(name_);
		// Falls back to the raw class name when the message catalogue has no entry, signalled by
		// null or a MSG_NOT_FOUND prefix.
		if (name == null || name.startsWith("MSG_NOT_FOUND")) {
			name = name_;
		}
		return name;
	}
	
	/**
	 * Return the class ID.
	 * @return the class ID.
	 */
	public int getID() {
		return id_;
	}

	/**
	 * Sets the class ID.
	 * @param value -- class ID
	 */
	protected void setClassID(int value) {
		// An id of zero is treated as unset and is never put in the lookup map, so
		// getObjectClassByID(0) only finds a class if one was stored under zero some other way.
		if (0 != id_) {
			// Removes the old mapping first so a renumbered class is not found under its previous
			// id.
			classIdMap.remove(id_);
		}
		id_ = value;
		// The map is static and unsynchronised; the last class set to a given id replaces any
		// earlier one.
		if (0 != id_) {
			classIdMap.put(id_, this);
		}
	}
	
	/**
	 * Returns the cache object literal of the object class.
	 * @return the cache literal, or null if none is set
	 */
	public String getCacheLiteral() {
		return sCacheLiteral_;
	}

	/**
	 * Returns whether or not this object class is internal-only, and as such,
	 * not viewable by end users.
	 * @return true if object class is internal-only, false if not
	 */
	public boolean isInternal() {
		return isInternal_;
	}

	/**
	 * Returns whether or not this object class is obsolete.
	 * @return true if object class is obsolete, false if not
	 */
	public boolean isObsolete() {
		return isObsolete_;
	}
	
	/**
	 * Returns whether or not this object class has a path which
	 * should have a Norbevia NS id in it.
	 * @return true if object class should have a cogns NS ID
	 */
	public boolean needNorbeviaNSCAMID() {
		return hasNorbeviaNSID_;
	}
	
	/**
     * Determine if this object class's names and paths are globally unique.
	 * @return true if object class has globally unique names and paths
	 */
    public boolean hasGloballyUniqueName() {
    	return (hasGloballyUniqueName);
	}
	
	/**
 	 * Returns whether or not this object class's objects can be archived.
	 * @return true if objects of this class can be archived, false if not
	 */
	public boolean isArchivable() {
		return isArchivable_;
	}

	/**
 	 * Returns whether or not this object class's objects can be archived version.
	 * @return true if objects of this class can be archived version, false if not
	 */
	public boolean isArchivableVersion() {
		return isArchivableVersion_;
	}
	
	/**
	 * Returns whether or not this object class should be indexed
	 * @return true or false
	 */
	public boolean isIndexable()
		{ return isIndexable_ && !isInternal(); }

	/**
	 * Returns whether or not this object class is synchromeshable
	 * @return true or false
	 */
	public boolean isSynchromeshable()
	{ return isSynchromeshable_; }

	/**
	 * Returns a set of virtual parents for this object
	 * @return Set of virtual parent classes
	 */
	public Set<CMObjectClass> getVirtualParent() { return virtualParent_; }
	
   	/**
	 * used to build XML content
	 */
	public CMPropertyTypes.Type getType() { 	return CMPropertyTypes.BIBUS_CLASSENUM; }
	
	/**
	 * returns the value of the object
	 * 
	 * @param prop for which to render the property
	 * @return the class name rendered as XML
	 */
	public String getXMLContent(CMProperty prop) {
		return CMPropertyTypeRender.renderStringValueAsXML(name_);
    }
	

	/**
	 * Return the name of the object class.
	 * @return the name of the object class.
	 */
	public String toString() {
		return name_;
	}
	
	/**
	 * Returns the name of the object class in UTF-8 encoding
	 */
	public byte[] toByteArray() {
		return baName_;
	}

	public boolean isRetainable() {
		return isRetainable_;
	}
	
	/**
	 * Returns whether or not this object class can have more then one report version.
	 * @return true if this object class can have more then one report version.
	 */
	public boolean isBurstable() {
		if (this == REPORTVERSION) {
			return true;
		}
		else {
			return false;
		}
	}

	/** 
	 * Returns the retention rule to be applied to the specified child class
	 * @param cls class of child object
	 * @return retention rule for the child class, or null 
	 */
	public CMRetentionRule getRetentionRule(CMObjectClass cls) {
		// First matching entry wins, and a match includes base classes, so list order decides
		// which rule applies when a child fits several entries.
		for (ChildClass aChild : validChildClasses_) {
			if (cls.subclassof(aChild.theClass_)) {
	    		return aChild.retentionRule_;
			}
		}
		return null;
	}
	
	/** 
	 * Returns a list of the non-optional retention rules for all the contained classes
	 * @return List of default rules
	 */
	public ArrayList<CMRetentionRule> getDefaultRetentionRules() {
		// Entries with no rule or an optional rule are left out; an empty list means no mandatory
		// rules.
		ArrayList<CMRetentionRule> result = new ArrayList<CMRetentionRule>();
		for (ChildClass aChild : validChildClasses_) {
    		if ((aChild.retentionRule_ != null) && (!aChild.retentionRule_.isOptional())) {
    			result.add(aChild.retentionRule_);
    		}
		}
		return result;
	}
	
	/**
	 * Gets the maximum number of objects allowed to be child of this class.
	 * @param childClass child object class
	 * @return maximum number of objects allowed,
	 * 	       or 0 if the specified class is not a child of this object class.
	 */
	public int getMaxOccursFor(CMObjectClass childClass) {
		ChildClass child = getChildReference(childClass);
		// Zero means the class is not a valid child; MAX_OCCURS_UNLIMITED marks no upper limit.
		return (child != null) ? child.maxOccurs_ : 0;
	}
	
	public boolean isMaxOccursPerTenant(CMObjectClass childClass) {
	  ChildClass child = getChildReference(childClass);
	  return (child != null) ? child.isPerTenantOccurs : false;
	}
	
	private ChildClass getChildReference(CMObjectClass childClass) {
		// Guards the case where initClassData has not run, unlike the other child lookups, which
		// would throw.
		if (validChildClasses_ != null) {
			for (ChildClass aChild : validChildClasses_) {
				// Uses the first entry whose class is the child's class or one of its bases.
				if (childClass.subclassof(aChild.theClass_)) {
					return aChild;
				}
			}
		}
		return null;
	}
	
	/**
	 * returns the usage description of the object class
     * @return the usage description
	 */
	public String getUsage() {
		return usage_;
	}

    /**
     * returns the properties the object class may implement
     * @return set of properties
     */
  	public CMProperty[] getProperties() {
		return properties_;
	}
	
    /**
     * returns the properties to copy; none are provided by this class
     * @return null
     */
  	public CMProperty[] getPropertiesForCopy() {
		// Always null here; callers must handle the null rather than an empty array.
		return null;
	}
  	
  	/**
  	 * Returns a copy of the hash set containing the properties with a 
  	 * default value.
  	 * @return HashSet containing the properties with a default value, or null 
  	 */
  	public HashSet<CMProperty> getCopyOfPropertiesWithDefaultValue() {
  		if (propertiesWithDefaultValue_ != null) {
  			// Hands back a new set so callers can modify it without touching the class's own
  			// default list.
  			return new HashSet<CMProperty>(propertiesWithDefaultValue_);
  		} else {
  			return null;
  		}
  	}

	/**
	 * Iterative to determine class inheritence
	 * @param cls The class to compare against
	 * @return boolean Determines if this is a sub-class of the input class
	 */
	public boolean subclassof( CMObjectClass cls)
	{
		// Walks the base-class chain from this class up, so a class counts as a subclass of
		// itself.
		for (CMObjectClass base = this; base != null; base = base.baseClass_) {
		   if (base == cls)
			return true; 
		}
		return false;	
	}
	
	/**
	 * Returns a list of classes derived from this class.
	 * @return List of derivations.
	 */
	public ArrayList<CMObjectClass> getDerivedClasses() {
		return derivedClasses_;
	}
	
	/**
	 * Returns the base class for the current class
	 * @return Base class object or null
	 */
	public CMObjectClass getBaseClass() {
		return baseClass_;
	}
	
	/**
	 * It's valid if the given class is one of the valid children of this object class
	 * @param objectClass The object class to be attached
	 * @return boolean determines if this works
	 */	
	public boolean isValidChildClass( CMObjectClass objectClass) {
		// Accepts any subclass of a listed child class, not only exact matches.
		for (ChildClass childClass : validChildClasses_) {
			if (objectClass.subclassof(childClass.theClass_)) {
				return true;
			}
		 }
		return false;
	}
	
	/**
	 * returns the list of valid child object class of the object class
	 * @return the list of valid child object class of the object class
	 */
	public ArrayList<CMObjectClass> getValidChildObjectCleasses() {
		HashSet<CMObjectClass> children = new HashSet<CMObjectClass>();
		for (ChildClass child : validChildClasses_) {
			// Collects the listed classes' derived classes; whether a listed class is itself
			// included depends on whether it appears in its own derived list, and the set removes
			// duplicates shared between entries.
			children.addAll(child.theClass_.derivedClasses_);
		 }
		return new ArrayList<CMObjectClass>(children);
	}


	/**
	 * Creates empty containers only; properties, children and derivations are filled in elsewhere,
	 * and callers above assume this has run first.
	 */
	protected void initClassData() {
		// Build the property information for this object
		setProperties_ = new HashSet<CMProperty>();
		propertiesByName_ = new HashMap<String, CMProperty>();
		propertiesByMeaning_ = new HashMap<CMPropertyMeaning, CMProperty>();
		derivedClasses_ = new ArrayList<CMObjectClass>();
		validChildClasses_ = new ArrayList<ChildClass>();
	    virtualParent_ = new HashSet<CMObjectClass>();
	}
	
}
