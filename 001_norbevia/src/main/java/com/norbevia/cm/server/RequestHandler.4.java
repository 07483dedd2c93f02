package com.norbevia.cm.server;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.properties.CMPropertySet;
import com.norbevia.cm.properties.CMPropertySets;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMBuildVersion;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Base class for all request handlers, which are used to carry out client requests
 */
public abstract class RequestHandler implements iRequestHandler {
	protected CMStore		store_;
	protected ICMLockManager	lockMgr_;				// Lock Manager associated with the store

	private boolean			updateAdvancedSettings_	= false;

	protected CMPropertySets	propSets_;
	protected CMPropertySet	propSet_;
	public boolean onlyRunHistoryClass_;

	public ArrayList<ICMStorePath>	lockedPaths_	= null;
	private String			dataType_				= null;
	private CMProperty		optionsProperty_		= null;
	/**
	 * Read the XML representation of an object and build an AddDef entry from it that can be used
	 * to create the object in the store. When the entry has a search path, its locking context is
	 * added to the lock paths.
	 */
	protected AddDef getObjectIntoAddDef(XMLElement xmlElClass, int lockType, boolean bImport, CMBuildVersion buildCMversion) throws CMException {
		// Lazily filled from the execution context, so a handler can call this before its store
		// and property sets are set up.
		if (store_ == null) {
			store_ = CMExecutionContext.get().getStore();
		}
		if (propSets_ == null) {
			propSets_ = store_.getPropertySets();
		}
		if (propSet_ == null) {
			propSet_ = propSets_.getPropertySet();
		}
		if (lockedPaths_ == null) {
			lockedPaths_ = new ArrayList<ICMStorePath>();
		}
		String	localName = xmlElClass.xsiType_;	// This is the local part of the class qualified name
		if (localName == null) {
			throw (new CMException("cmAddNoClass"));
		}

		// figure out the class
		CMObjectClass objectClass = store_.getObjectClasses().getClassByName(localName, CMExecutionContext.get().executingStaticRequest());

		if (objectClass == null) {
			throw (new CMException("cmBadClass", new CMException.Parm("Class", localName)));
		}
		AddDef activeAddDef = new AddDef();
		activeAddDef.objectClass = objectClass;
		activeAddDef.objectCompleteXML = xmlElClass;
		activeAddDef.isImport = bImport;
		activeAddDef.buildVersion = buildCMversion;

		modifyingClass(objectClass);

		// Reset on every call so a HISTORY flag from a previous element does not stick to the next
		// one.
		onlyRunHistoryClass_ = false;
		if (objectClass == CMObjectClass.HISTORY) {
			onlyRunHistoryClass_ = true;
	   } else {
	 	 // Advanced settings are only marked for update when this content manager is standalone or
	 	 // started itself, and only for dispatcher, configuration or content manager service
	 	 // objects.
	 	 if (ContentManager.isStandalone_ || ContentManager.startedSelf_) {
	 	     if (objectClass == CMObjectClass.DISPATCHER || 
	 	         objectClass == CMObjectClass.CONFIGURATION || 
	 	         objectClass == CMObjectClass.CONTENTMANAGERSERVICE) 
	 	     {
	 	            updateAdvancedSettings_ = true;
	 	     }
	     }
	   }

		// grab properties from class
		List<XMLElement> aPropList = xmlElClass.getChildren();
		if (aPropList == null) {
			aPropList = new ArrayList<XMLElement>();
		}
		ListIterator<XMLElement> iterProp = aPropList.listIterator();

		while (iterProp.hasNext()) {	// process all the properties on this class instance
			XMLElement xmlElProp = iterProp.next();
			// nil properties are skipped
			if (xmlElProp.isNil_) {
				// A nil property contributes nothing to the AddDef, not even an empty value.
				continue;
			}
			XMLElement xmlElValue = xmlElProp.getOptionalChildWithName("value");
			// a missing value is treated as an empty value element
			if (xmlElValue == null) {
				// The substitute is created so addOnePropertyIntoAddDef always receives a value
				// element, never null.
				xmlElValue = new XMLElement("value", true);
			}

			// pick up the schemainfo if one was given
			XMLElement xmlElSchemaInfo = xmlElProp.getOptionalChildWithName("schemaInfo");
			localName = xmlElProp.name_;
			addOnePropertyIntoAddDef(activeAddDef, localName, xmlElValue, objectClass, xmlElSchemaInfo, bImport);
		}

		// push dataType into the add def - helps us do class filtering later
		if (dataType_ != null) {
			CMProperty datatypeProperty = findProperty(CMPropertyMeaning.DATATYPE, objectClass);
			// A dataType given explicitly in the XML properties wins; dataType_ only fills the
			// property when it is still unset.
			if (activeAddDef.get(datatypeProperty) == null) {
				activeAddDef.put(datatypeProperty, dataType_);
			}
		}

		// tell lock manager to gather any context and add to lock manager
		if (activeAddDef.searchPath != null) {
			// The lock manager may change the requested lock type; -1 means no locking is needed,
			// and then the path is neither flagged nor added to lockedPaths_.
			lockType = lockMgr_.optimizeLockUsage(lockType, activeAddDef);
			if (lockType != -1) {
				activeAddDef.searchPath.setLockManagerUsageFlag(lockType);
				addObjectContextToLockPaths(activeAddDef.searchPath);
			}
		}

		// dataType_ and optionsProperty_ are cleared after every call, so a value set while
		// processing one element never carries into the next AddDef built by this handler.
		optionsProperty_ = null;// Reset dataType and OptionsProperty_
		dataType_ = null;

		return (activeAddDef);
	}
}
