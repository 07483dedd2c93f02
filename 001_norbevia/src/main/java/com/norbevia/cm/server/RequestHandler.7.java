package com.norbevia.cm.server;
import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.dbstore.properties.CMDbStoreTypedNameValuePairArray;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMLocalizedString;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMIDBasedReferencesUtils;
import com.norbevia.cm.util.CMQueryUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;

public abstract class RequestHandler implements iRequestHandler
{
	private static final HashSet<String> resolvableOptionTypes_ = createResolvableOptionTypes();
	private static final HashMap<String, String> resolvableOptionNames_ = createResolvableOptionNames();
	private static final HashMap<String, ArrayList<String> > resolvableOptionNSRef_ = createResolvableOptionNSRef();
	
	protected CMStore store_;
	protected ICMLockManager lockMgr_;
	
	public static class ValidateOptions {
		/**
		 * Whether or not invalid references should cause a failure
		 */
		public boolean failInvalidReferences;
		/**
		 * Whether or not 3rd party references should be removed
		 */
		public boolean remove3dPartyReferences;
		/**
		 * Whether or not resolution of security object references should be postponed
		 */
		public boolean postponeSecurityReferences;
		/**
		 * Whether or not resolution of CM ID Based object references should be postponed
		 */
		public boolean postponeIdBasedReferences;
		/**
		 * Whether or not this is a new object being added as part of import
		 */
		public boolean fromImport;
		/**
		 * Lookup map for storeIDs on the new objects
		 */
		public HashMap<String, String> storeIDSubstitutes;
	}

	/**
	 * Validates and normalizes search path-based and [encrypted] credential-based property options
	 * 
	 * @param addDef - the definition of the object being added
	 * @param entry - The Entry which wraps the actual parameter value
	 * @param options - the validation options
	 * @throws CMException if any property option value or format is not consistent.
	 */
	protected void validateOptions(AddDef addDef, AddDef.Entry entry, ValidateOptions options) throws CMException
	{
		CMProperty prop = entry.getProperty();
		XMLElement xmlElValue = (XMLElement)entry.getValue();
		if (xmlElValue == null)
			return;
		
		String strName = null;
		try
		{
			CMDbStoreTypedNameValuePairArray propValue = new CMDbStoreTypedNameValuePairArray();
			// option entries
			ListIterator<XMLElement> iter = xmlElValue.getChildren().listIterator();
			while (iter.hasNext())
			{
				XMLElement elOption = iter.next();
				if (elOption.xsiType_ == null)
				{
					throw new CMException(new CMException("cmMissingXSIType", new CMException.Parm("Name", elOption.name_)),
											"cmBadPropertyData",
											new CMException.Parm[] { new CMException.Parm("Property", prop.getName()) });
				}

				XMLElement elName = elOption.getChildWithName("name");
				// An option whose name is missing or empty is rejected before its xsi type is
				// checked.
				if (elName.value_ == null || elName.value_.length() == 0)
					throw new CMException("cmMissingNameOrValue");

				if (elName.xsiType_ == null)
				{
					throw new CMException(new CMException("cmMissingXSIType", new CMException.Parm("Name", elName.name_)),
											"cmBadPropertyData",
											new CMException.Parm[] { new CMException.Parm("Property", prop.getName()) });
				}

				// cache the current option's name for error reporting
				strName = elName.value_;
				
				/* check:
				 * 1. if we should remove references outside of the norbevia namespace for this option
				 * 2. if a specific option should be verified for search path-based references
				 * or if the option contains any search path-based reference using an option-recognized XSI type
				 */
				boolean normalizeSR = false;
				boolean canBeExternalRef = false;
				// Search-path normalization applies when the option's xsi type is in the
				// resolvable set, or when this option name maps to the name element's own xsi
				// type.
				if (resolvableOptionTypes_.contains(elOption.xsiType_))
				{
					normalizeSR = true;
				}
				else
				{
					// specific property, specific named, option
					Object ns = resolvableOptionNames_.get(strName);
					if (ns != null && ns.equals(elName.xsiType_))
					{
						normalizeSR = true;
					}
				}

				if (options.remove3dPartyReferences)
				{
					// strName is already set
					ArrayList<String> enumNames = resolvableOptionNSRef_.get(strName);
					if (enumNames != null)
					{
						for (int i = 0; i < enumNames.size(); ++i)
						{
							String enumName = enumNames.get(i);
							if (enumName.equals(elName.xsiType_))
							{
								canBeExternalRef = true;
								break;
							}
						}
					}
				}
				// saveAs is handled by name in any letter case, and only its parentSearchPath is
				// resolved. charAt(0) assumes that value is non-empty; an empty value throws, and
				// the outer catch reports it as cmFailReadRunOption.
				if (strName.equalsIgnoreCase("saveAs"))
				{
					XMLElement elValue = elOption.getChildWithName("parentSearchPath");
					if (elValue.value_.charAt(0) == '~')
					{
						// Resolve for current user
						CMStoreXPath path = new CMStoreXPath(elValue.value_);
						path.ResolveCurrentUserSteps(true, false);
						elValue.value_ = path.toString();
					}
				}
				else if (normalizeSR)
				{
					XMLElement elValue = elOption.getChildWithName("value");

					if (elValue.isArray_)
					{
						List<XMLElement> children = elValue.getChildren();
						if (children == null)
						{
							// A value array with no children list has nothing to resolve, so this
							// option is left out of the result altogether.
							continue;   // empty array, nothing to normalize
						}
						ListIterator<XMLElement> it = children.listIterator();
						while (it.hasNext())
						{
							XMLElement elItem = it.next();
							if (elItem.value_ == null || elItem.value_.length() == 0)
								throw new CMException("cmMissingNameOrValue");
							// Third-party references are removed only when remove3dPartyReferences
							// is set and this option name maps to the name element's xsi type in
							// resolvableOptionNSRef_. Every item must still be non-empty before
							// that check.
							if (canBeExternalRef && !CMCAMIDHelper.isNorbeviaNamespace(elItem.value_))
							{
								it.remove();
							} 
							else if (elItem.value_.charAt(0) == '~')
							{
								// Resolve for current user
								CMStoreXPath path = new CMStoreXPath(elItem.value_);
								path.ResolveCurrentUserSteps(true, false);
								elItem.value_ = path.toString();
							}
						}
						// The item loop may have removed every entry as a non-Norbevia namespace
						// reference. When that happens the whole option is dropped instead of
						// being stored with an empty value.
						if (children.isEmpty()) {
							continue; // don't add to the xml if only 3rd party namespace reference
						}
					}
					else // !elValue.isArray_
					{
						if (elValue.value_ == null || elValue.value_.length() == 0)
							throw new CMException("cmMissingNameOrValue");

						// A single value that points outside the Norbevia namespace drops the whole
						// option.
						if (canBeExternalRef && !CMCAMIDHelper.isNorbeviaNamespace(elValue.value_)) {
							continue; // don't add to the xml if only 3rd party namespace reference
						}
						if (elValue.value_.charAt(0) == '~')
						{
							// Resolve for current user
							CMStoreXPath path = new CMStoreXPath(elValue.value_);
							path.ResolveCurrentUserSteps(true, false);
							elValue.value_ = path.toString();
						}
					}    				
				}

				// get+validate the 'value'
				XMLElement elValue = elOption.getOptionalChildWithName("value");
				if (elValue != null)
				{
					elValue.normalize();
					
					// Encrypted credentials are read only when not importing. On import the stored
					// value is kept as it is.
					if ( ( elName.value_.equals("archiveEncryptPassword") ||
						   elName.value_.equals("userPassword") ||
						   elName.value_.equals("ownerPassword") ) &&
						   elValue.value_ != null &&
						   !addDef.isImport)
					{
						try
						{
							elValue.value_ = readCredentials(elValue.value_, false, addDef.isImport);
						}
						catch (Exception ex)
						{
							throw new CMException(
									ex,
									"cmBadPropertyData",
									new CMException.Parm[] { new CMException.Parm("Property", prop.getName()) });
						}
					}
					// An option with a value child is stored as its pretty-printed XML together
					// with the name's and the option's xsi types. The loop then continues,
					// skipping the structural branch below.
					propValue.add(elName.value_, elName.xsiType_, elValue.makeXML("", true/*pretty*/, false, false), elOption.xsiType_);
					continue;
				}

				// we got no 'value', assume structural option (valid for our options BUT NOT in general)
				StringBuffer valueBuf = new StringBuffer();
				// Without a value child, every sibling of name is serialized together, so the
				// option's whole sub-structure becomes its value.
				ListIterator<XMLElement> it= elOption.getChildren().listIterator();
				while (it.hasNext())
				{
					XMLElement el = it.next();
					if (!el.name_.equals("name"))
					{
						el.normalize();
						valueBuf.append(el.makeXML("", true/*pretty*/, false, false));
					}
				}
				if (valueBuf.length() == 0)
					throw new CMException("cmMissingNameOrValue");
				propValue.add(elName.value_, elName.xsiType_, valueBuf.toString(), /*type*/ elOption.xsiType_);
			}
			
			// An options list that ends up empty, for example because every option was a dropped
			// third-party reference, is stored as null.
			if (propValue.getSize() == 0)
				propValue = null;   // don't store an empty options array
			
			entry.setValue(propValue);
		}
		catch (Exception ex)
		{
			String objClassName = addDef.objectClass.getLocalizedName();
			// strName is set once an option has passed the name checks. If it is set, the error
			// names the failing run option; otherwise it names only the property. Note that
			// strName still holds the previous option's name while the next option's name is being
			// checked.
			if (strName != null)
			{
				throw new CMException(ex, "cmFailReadRunOption",
									new CMException.Parm[] {new CMException.Parm("Class", objClassName),
															new CMException.Parm("Property", prop.getName()),
															new CMException.Parm("RunOption", strName) });
			}
			else
			{
				throw new CMException(ex, "cmFailReadProp",
									new CMException.Parm[] {new CMException.Parm("Class", objClassName),
															new CMException.Parm("Property", prop.getName()) });
			}
		}
	}
	
	/**
	 * Resolves a security object reference, creating a proxy object for it if requested
	 * @param path - the search path of the security object
	 * @param createProxy - whether a proxy object should be created if the object has no ID yet
	 * @param isImport - whether the reference is resolved as part of an import
	 * @return the resolved reference, or null if nothing matches the path
	 * @throws CMException if the reference is ambiguous or does not exist
	 */
	private CMObjectReference validateSecurityReference(CMStoreXPath path, boolean createProxy, boolean isImport) throws CMException
	{		
		CMObjectReference objRef = null;
		
		// Lock path and its tenantID if it is an explicit one
		List<ICMStorePath> locks = path.getSecondaryPaths();
		// The path itself is appended to its secondary paths (such as an explicit tenant ID), so
		// the object and the paths it depends on are locked together in one request.
		locks.add(path);
		lockMgr_.requestLocks(locks);
		
		CMStoreQueryResults results = null;
		int objectID = -1;
        String securityRef = null;
        CMObjectClass objClass = null;
        String normalizedPath = null;
		
		try
		{
			if (store_ == null) {
				store_ = CMExecutionContext.get().getStore();
			}
			// First lookup uses query flags 33280; if it finds nothing, a second lookup with flags
			// 512 matches a proxy object whose security ID has not been filled in yet. The first
			// result set is released before it is replaced so that it is not leaked.
			results = store_.executeQuery(path, null, null, 0, 33280, null);		
			if (!results.next())
			{
				// If no objectID found, try searching the path/securityRef string as if it is a proxy object
				// that hasn't been auto-populated with the object security ID yet
                results.release();
				results = store_.executeQuery(path, null, null, 0, 512, null);		
				if (!results.next())
				{
					return null;
				}
			}

			securityRef = results.getSecurityReference();
            objectID = results.getObjectID();
            objClass = results.getObjectClass();
            normalizedPath = results.getSearchPath();
			
			// May it matches more then once
			if (results.next())
			{
				throw new CMException("cmBadSecurityReferenceMultipleSelect", new CMException.Parm("Reference", path.getOriginalPath()));
			}
			
			results.release();
			results = null;
			
			// Check if the secRef is null
			if (securityRef == null)
			{
				throw new CMException("cmBadSecurityReferenceDoesNotExist", new CMException.Parm("Reference", path.getOriginalPath()));
			}
			
			// If there is no objectID found and createProxy is true, a proxy object should be created based
			// on the security id
            if (objectID <= 0 && createProxy)
			{
                String sCamID = CMCAMIDHelper.CAMIDFromSearchPath(securityRef);
                if (sCamID == null)
                {
                    throw new CMException("cmBadSecurityReferenceDoesNotExist", new CMException.Parm("Reference", path.getOriginalPath()));
                }
				
				// Create proxy object
				// Release the locks before creating the proxy object
				lockMgr_.releaseLocks();
				if (isImport)
				{
                    objectID = store_.createSecurityProxyObject(sCamID, null, objClass, 0, true).getObjectID();
				}
				else
				{
                    objectID = store_.createSecurityProxyObject(sCamID, null, objClass);
				}
                if (objectID == -1)
                {
                    throw new CMException("cmBadSecurityReferenceDoesNotExist", new CMException.Parm("Reference", path.getOriginalPath()));
                }
			}
		
            objRef = new CMDbStoreObjectReference(objClass, normalizedPath, securityRef);
		}
		finally
		{
			CMQueryUtils.safeQueryResultsRelease(results);
			lockMgr_.releaseLocks();
		}
		return objRef;
	}
				
	protected void validateAdd(String parentPath, AddDef addDef) throws CMException
	{
		// Make sure that the namespace object only can be added (created) under ROOT
		// The check will be skipped during dispatcher/root node initialization (i.e. CMS startup)
		// for creation of the namespace object 
		if (addDef.objectClass == CMObjectClass.NAMESPACE && !CMServlet.CMisComingUp_ &&
				!CMExecutionContext.get().executingStaticRequest())
		{
			throw new CMException("cmClassBadLocation",
					new CMException.Parm("Class", addDef.objectClass.getLocalizedName()),
					new CMException.Parm("Path", CMQueryUtils.getPath(store_, parentPath)));
		}

		// Make sure that external objects can only be added (created) under a third
		// party namespace
		if (addDef.objectClass.isExternal() &&
				parentPath != null && parentPath.startsWith("CAMID(") && !parentPath.startsWith("CAMID(\":"))
		{
			throw new CMException("cmClassBadLocation",
					new CMException.Parm("Class", addDef.objectClass.getLocalizedName()),
					new CMException.Parm("Path", CMQueryUtils.getPath(store_, parentPath)));
		}
	}
	
	/**
	 * Ensure that a name does not start with a colon when it is not allowed
	 */
	protected void validateName(AddDef addDef) throws CMException 
	{
		if (addDef.objectClass.isNameStartsWithColonNotAllowed()) 
		{
			String name = findNameStartsWithColon(addDef);
			if (name != null) 
			{
				throw new CMException("cmInvalidNameInNorbeviaNS");
			}
		}
	}

	/**
	 * Examine the name property for a name starting with a colon
	 * 
	 * @return the name property starting with a colon if one is found, or "null" if one is not found
	 */
	protected String findNameStartsWithColon(AddDef addDef) throws CMException
	{		
		// check names
		CMLocalizedStringArray localizedName = addDef.localizedName;
		// If localized names are present, only they are checked and addDef.name is ignored.
		if (localizedName != null)
		{
			for (int i = 0; i < localizedName.getSize(); i++)
			{
                String name = localizedName.get(i).getValue();
				if (name != null && name.startsWith(":"))
				{
					return name;
				}
			}
		}
		else
		{
			String name = addDef.name;
			if (name != null && name.startsWith(":")) 
			{
				return name;
			}
		}
		
		return null;
	}
		
	// Reject compound paths and query-only functions for non-query commands
	protected void validatePathForNonQueryCommand(CMStoreXPath objectContext, String command) throws CMException {
		if (objectContext == null) {
			return;
		}

		if (objectContext.isUnion()) {
			throw new CMException("cmBadCompoundPathOp", new CMException.Parm("Path",objectContext.getOriginalPath()));	      		
		} 
		
		// Check for unsupported location steps
		CMStorePathStep firstStep = (objectContext.size() > 0 ? objectContext.stepAt(0) : null);			    			
		if (firstStep != null) {		    			
			// These steps are meant to be used with queries only
			CMConstants.FunctionDef function = firstStep.getNodeSetFunction();
			// The first step's node-set function is checked only for its support of non-query
			// operations. Later steps are not examined.
			if (function != null && !function.supportNonQueryOp()) {
				throw new CMException("cmInvalidCommand", 
						              new CMException.Parm("name", function.getName()), 
						              new CMException.Parm("command", command));
			}
		}
	}
	
	/**
	 * Count the existing instances of childObjectClass under the container and check that adding another
	 * one does not violate the max occurs for the childObjectClass based on the parent object class.
	 * @param containerSearchPath - search path of the container/parent.
	 * @param parentObjectClass - object class of the container.
	 * @param childObjectClass - object class to check existence and enforce maxOccurs.
	 * @param tenantID - null if no tenant otherwise the tenant ID to check.
	 * @return the number of existing children that were counted.
	 * @throws CMException with type = "cmOverMaxChild" if the new object would violate maxOccurs.
	 */
	protected int validateMaxOccurs(String containerSearchPath, CMObjectClass parentObjectClass, CMObjectClass childObjectClass, String tenantID) throws CMException
	{
		return validateMaxOccurs(containerSearchPath, parentObjectClass, childObjectClass, tenantID, true);
	}
		
	protected int validateMaxOccurs(String parentSearchPath, CMObjectClass parentObjectClass, CMObjectClass childObjectClass, String tenantID, boolean throwWhenMaxObjectsOver) throws CMException
	{		
		int childCount=0;
		int maxOccurs = parentObjectClass.getMaxOccursFor(childObjectClass);
		
		// A per-tenant limit always counts children. A global limit counts them only when it is
		// finite, so with an unlimited maxOccurs childCount stays 0.
		if( parentObjectClass.isMaxOccursPerTenant(childObjectClass))
		{
			childCount = CMQueryUtils.getChildCountForTenantId(store_, parentSearchPath, childObjectClass, tenantID);
		}
		else
		{
			// only count if the maxoccurs is limited
			if(maxOccurs != CMObjectClass.MAX_OCCURS_UNLIMITED)
				childCount = CMQueryUtils.getChildCount(store_, parentSearchPath, childObjectClass);
		}			 
		
		// if we're going to be adding more than the max occurs are allowed throw an exception
		if( childCount >= maxOccurs && throwWhenMaxObjectsOver)
		{
			String path = CMQueryUtils.getPath(store_, parentSearchPath);
			throw new CMException("cmOverMaxChild", 
					new CMException.Parm("Path", path), 
					new CMException.Parm("ChildClass", childObjectClass.getLocalizedName()),
					new CMException.Parm("ParentClass", parentObjectClass.getLocalizedName()));	
		}
		return childCount;
	}	
	
	/**
	 * Check that the the objectClass is valid under a parent object class
	 * 
	 * @param parentSearchPath - search path of the parent
	 * @param parentObjectClass - the parent object class
	 * @param childObjectClass - the object class to be added under the parent
	 */
	protected void assertIsValidChildClass(String parentSearchPath,  CMObjectClass parentObjectClass, CMObjectClass childObjectClass) throws CMException
	{
		// not valid under parent
		if( false == parentObjectClass.isValidChildClass(childObjectClass) )
		{
			String path = CMQueryUtils.getPath(store_, parentSearchPath);
    		throw new CMException("cmInvalidChildClass",
    				new CMException.Parm("Path", path),
    				new CMException.Parm("ChildClass", childObjectClass.getLocalizedName()),
    				new CMException.Parm("ParentClass", parentObjectClass.getLocalizedName()
    			));			
		}			
	}	
	
	/**
	 * Look in the properties of the "add" element which are store ID based and normalize the
	 * object references they contain from arbitrary search paths to proper references by "storeID".
	 * This procedure is required to be applied as part of add/populate processing prior to
	 * submitting the content to the CMS DB store classes.  
	 * 
     * @param addDef - database addDef of the subobject to be created.
	 * @param failInvalidReferences - if true, references that cannot be resolved cause an exception to be thrown.
	 * @param writeMessage - by default, undefined references will cause an exception to be thrown. If these
	 * references should be allowed and set to null, set this to true. If true, a string containing the
	 * messages will be returned from this function.
	 * @param objectsToBeDeleted, contains a list of object IDs for objects that have been deleted and may have
	 * been added in later. If references to these objects must be ignored, this parameter cannot be null.
	 * @return a string containing paths that are being removed from the properties. This parameter is only
	 * valid if writeMessage is true.
	 * @throws CMException if there are any search path-based references that can't be resolved
	 */	
	protected String resolveIDBasedReferences(AddDef addDef,
											  boolean failInvalidReferences,
				                              boolean writeMessage,
											  HashSet<Integer> objectsToBeDeleted) throws CMException {
		
		if (addDef == null || addDef.hasIDBasedReferences == false) {
			return null;
		}
			
		StringBuffer message = null;
		
		for (AddDef.Entry entry = addDef.firstEntry(); entry != null; entry = entry.next())
		{
			CMProperty property = entry.getProperty();
			if ( !property.isStoreIDBased() && !property.hasStoreIDBasedSubproperty() ) {
				continue; /* No ID-based subproperties */
			}
			Object propValue = entry.getValue();
			if (propValue == null)
				continue;
			boolean newProp = true;
            boolean isComplexProp = property.isComplexType();
			ArrayList<? extends CMProperty> subpropertiesAndSelf = property.getSubpropertiesAndSelf();
			for (int subpropertyIdx = 0; subpropertyIdx < subpropertiesAndSelf.size(); subpropertyIdx++)
            {
                CMProperty prop = subpropertiesAndSelf.get(subpropertyIdx);
                // Only base-class-array subproperties that are store-ID based get rewritten. Any
                // other subproperty, or the property itself, is skipped.
                if (prop.getType() != CMPropertyTypes.BIBUS_BASECLASSARRAY || 
                		!prop.isStoreIDBased() ) {
                	continue;
                }
				Object value = propValue;
				if (isComplexProp) {
					value = CMIDBasedReferencesUtils.getComplexTypeSubpropertyValue(propValue);
					if (value == null) {
						continue;
					}
	            }
                CMBaseClassArray oldValue = (CMBaseClassArray)value;
                CMBaseClassArray newValue = new CMDbStoreBaseClassArray();
                for (int j = 0; j < oldValue.getSize(); j++)
                {
                    CMObjectReference objRef = oldValue.getReference(j);
                    // null reference: keep the position for complex properties
                    if (objRef == null){
                    	// In complex properties null entries keep their positions, so the array
                    	// stays aligned with the other parts of the complex value. In simple
                    	// arrays null entries are dropped.
                    	if (isComplexProp) {
                    		newValue.add(null);
                    	}
                    	continue;	                    	
                    }

                    String strPath = objRef.getStoreID();
                    CMStoreXPath objectContext = null;
                    if (strPath == null) {
                        strPath = objRef.toString();
                        
                        // No storeID, resolve the reference by its search path
                        objectContext = new CMStoreXPath(strPath);
                    } else {
                    	// A reference that already has a store ID is re-resolved from that ID, and
                    	// strPath becomes that path's original text.
                    	objectContext = CMStoreXPath.fromStoreID(strPath);
                    	strPath = objectContext.getOriginalPath();
                    }

                    CMStoreQueryResults results = null;
                    int objectID = -1;
                    CMObjectClass objectClass = null;
                    boolean bValidClass = true;
                    try {
                        results = store_.executeQuery(objectContext, null, null, 0, 33280, null);
                        if (results.next())
                        {
                        	objectID = results.getObjectID();
                        	objectClass = results.getObjectClass();
                            // More than one match makes the reference unresolvable (-1), the same
                            // as no match at all.
                            if (results.next()){
                                // Object exists, but it can be ambiguous if there are more then one
                            	objectID = -1;
                            }
                        }
                        if (objectID != -1){
                        	if (!prop.canReferenceClass(objectClass)) {
                                bValidClass = false;
	                        	objectID = -1; // the class is not valid for the reference
                        	} else 
                        		if (objectsToBeDeleted != null && objectsToBeDeleted.size() > 0 &&
                        			isObjectGoingToBeDeleted(objectsToBeDeleted, objectID)) {
	                        	objectID = -1; // the obj is going to be deleted
                        	}
                        }
                    } catch(Exception ex) {
                    	objectID = -1;
                    } finally {
                        CMQueryUtils.safeQueryResultsRelease(results);
                    }
                    if (objectID == -1) {
                    	// cannot convert
	                	if (bValidClass && failInvalidReferences){
	                		throw new CMException("cmInvalidReference2",
	                							  new CMException.Parm("property", property.getName()),
	                        					  new CMException.Parm("path", objRef.getSearchPath()));
	                	}
	                	if (!bValidClass && !writeMessage){
	                		throw new CMException("cmInvalidReferenceClass",
								  new CMException.Parm("property", property.getName()),
								  new CMException.Parm("ReferenceClass", objectClass.getLocalizedName()));
	                	}
	                	
	                	// we've encounter with a bad reference and we must remove it
	                	if (writeMessage){
	                		if (message == null)
	                			message = new StringBuffer(256);
	                		if (newProp) {
	                			newProp = false;
	                			// The message holds one line per property, written as "name:
	                			// path1, path2". newProp marks the first bad reference for the
	                			// property, and the newline is added after all of its
	                			// subproperties.
	                			message.append(property.getName()).append(": ").append(objRef.getSearchPath());
	                		} else {
	                			message.append(", ").append(objRef.getSearchPath());
	                		}
	                	}
	                	if (isComplexProp) {
	                		newValue.add(null);
	                	}
                    } else {
                    	// recompose the add(ref) as storeID -based reference
                        objRef = new CMDbStoreObjectReference(objectID, objectClass, strPath, false, false);
                        newValue.add(objRef);
                    }	                        
                }
				if (isComplexProp) {
                	// replace only the subproperty and not the whole propValue
                	entry.setValue(CMIDBasedReferencesUtils.mergeComplexType(propValue, newValue));
                } else {
                	// An empty simple array is stored as null. For RECIPIENTS, losing every
                	// reference is an error instead.
                	if (newValue.getSize() == 0) {
                		newValue = null; // don't store an empty array
                		
                		if (property == CMProperty.RECIPIENTS) {
                			// we are removing the last recipient reference, throw an exception here
							throw new CMException("cmAllRecipientsRemoved");	                			
                		}
                	}
                	entry.setValue(newValue);
                }					
			}
			// newProp is false only when a message was written for this property, so message is
			// non-null here.
			if (!newProp) {
				message.append("\n");
			}
		}
		
		if ((message == null) || (message.length() == 0)) {
			return null;
		}
		return message.toString();
	}

	/**
	 * Validate each localized name
	 */
	protected static void validateNames(CMLocalizedStringArray locStrings) throws CMException {
		for (int i = 0; i < locStrings.getSize(); i++)
		{
            CMLocalizedString locString = locStrings.get(i);
            String name = locString.getValue();
			validateName(name);
		}
	}

	/**
	 * Validate a name property.
	 * 
	 * @param name the name to validate
	 */
	protected static void validateName(String name) throws CMException {
		if (name != null) {
			// The name cannot be empty, "~" or "~~"
			if (name.length() == 0 || name.equals("~") || name.equals("~~")){
				throw new CMException("cmBadName", new CMException.Parm("Name", name));
			}

			// Double quotes and single quotes may be used but not in the same
			// name
			if ((name.indexOf('\"') >= 0) && (name.indexOf('\'') >= 0)) {
				throw new CMException("cmBadNameQuotes", new CMException.Parm("Name", name));
			}
		}
	}
}
