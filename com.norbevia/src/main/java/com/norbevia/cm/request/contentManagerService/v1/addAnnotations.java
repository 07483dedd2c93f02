package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.CAM.AAAException;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.request.helper.CMQueryResultFunction;
import com.norbevia.cm.request.helper.CMQueryResultUtils;
import com.norbevia.cm.server.AccMan;
import com.norbevia.cm.server.AddDef;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This handler supports the add operation for annotation objects.
 * Annotations are added under an annotationFolder beneath the container object,
 * which is created if it does not exist yet.
 */

public class addAnnotations extends add
{
	// used to hold container path which is used as parent path.
	private String parentPath_ = null;
	// used to hold the original path which comes from the client.
	private String containerPath_ = null;
	
	private boolean containerAllowAdd_ = false;
	private CMQueryResultUtils queryhelper_ = new CMQueryResultUtils();
	private final int addPermissionRequired = 128;
	
	/**
	 * Collects the outcome of a property query: whether anything matched, the object class of the
	 * match, and the requested property values.
	 */
	class CMAddAnnotationQueryFunc implements CMQueryResultFunction {
		boolean hasResults_ = false;
		CMObjectClass objectClass_;
		
		Map<CMProperty, Object> propsMap_ = null;
		
		/**
		 * Throws rather than returning false, so callers only see true.
		 */
		public boolean isValidGrandParent() throws CMException {
			if (!hasResults_){
				throw new CMException("cmFailNoParent");
			}
			
			// make sure the parent can contain annotationFolder
			if (!objectClass_.isValidChildClass(CMObjectClass.ANNOTATIONFOLDER)) {
				throw new CMException("cmInvalidContainerPath");
			}
			return true;
		}
		
		public boolean isAllowAnnotation() {
			CMProperty prop = objectClass_.getProperty("allowAnnotations");
			// propsMap_ is null until addProperty is called, so it stays null if the query
			// returned no properties.
			if (propsMap_ != null && propsMap_.containsKey(prop)) {
				Object propValue = propsMap_.get(prop);
				if (propValue != null) {
					return propValue.toString().equals("true");
				}
			}
			
			/*
			 * Return FALSE when:
			 *  property doesn't exist. This happen when the object being queried doesn't have the
			 * 	'allowAnnotations' property. 
			 *
			 *  property exists but the value is NULL.
			 */
			return false;			
		}
		
		public CMAddAnnotationQueryFunc() {
		}
		
		/**
		 * Record whether one or more results are returned from the query.
		 */
		public void setHasResults(boolean b) {
			hasResults_ = b;
		}
		
		/**
		 * Set the object class for the current node.
		 */
		public void setResultObjClass(CMObjectClass objectClass) {
			this.objectClass_ = objectClass;
		}
		
		public boolean hasResults() {
			return hasResults_;
		}
		
		public CMObjectClass getObjectClass() {
			return this.objectClass_;
		}
		
		/**
		 * Must run between two queries sharing one instance, or values from the first query would
		 * leak into the second.
		 */
		public void reset() {
			hasResults_ = false;
			objectClass_ = null;
			propsMap_ = null;
		}
		
		public void addProperty(CMProperty property, Object value) {
			if (propsMap_ == null) {
				propsMap_ = new HashMap<CMProperty, Object>();
			}
			propsMap_.put(property, value);
		}
		
		public Object getProperty(CMProperty property) {
			if (propsMap_ != null) {
				return propsMap_.get(property);
			}
			
			return null;
		}
	}
	
	/**
	 * The constructor.
	 *
	 * @param store is the store on which work gets done.
	 */
	public addAnnotations(CMStore store)
	{
		super(store);
	}
	
	/**
	 * Get search path (parent path).
	 * 
	 * For add annotations, we ignore parent path value from the request. 
	 * Instead, we use container path to determine parent node. 
	 * 
	 * @param requestElement element containing the operation to be performed.
	 * @return a string representing the container path or null if not returned by client.
	 */
	protected String getSearchPath(XMLElement requestElement) {
		// Get the containerPath_ value.
		String searchPath = requestElement.getOptionalChildValueWithName("containerPath");
		if (searchPath != null) {			
			containerPath_ = searchPath;	
		}
		
		return searchPath;
	}
	
	/**
	 * Both permission levels are fixed to 128, whatever is passed in.
	 */
	protected DeadlockContext setupDeadlockContext(RequestInfo requestInfo, int permWrite, int permWriteForNotUpdate, String tabPrefix) 
	{
		DeadlockContext context = new DeadlockContext();
		context.requestInfo = requestInfo;
		// Both permission levels become 128 regardless of the arguments.
		context.permWrite = 128;
		context.permWriteForNotUpdate = context.permWrite;
		context.committed = false;
		context.tabPrefix1 = tabPrefix + "\t";
		return context;
	}

	/**
	 * Process the request to add annotation objects. 
	 *
	 * @param c
	 * @param rq
	 * @return indicates if system should close down
	 * @throws CMException
	 */
	public boolean handle(IConfiguration c, Request rq) throws CMException
	{
		// Lock type 11 is the same flag adjustLockPaths applies to the object context, so every
		// lock path is flagged alike.
		massageAddDefs(requestInfo_, 11);
		return runCommands("addAnnotationsResponse", "addAnnotationsReply");
	}
	
	/**
	 * Assuming we're adding annotations, we need to do the following:
	 * 
	 * 1. Make sure user has permissions to add annotations to the container object.
	 * 2. Make sure parentPath passed in by user, if any, is correct. 
	 * 3. Create the annotation container under the object to which the user wishes to add annotations.
	 * 4. Set lock path to be the annotation container.
	 * 
	 * @param requestInfo
	 * @throws CMException
	 */
	protected void massageAddDefs(RequestInfo requestInfo, int lockType) throws CMException
	{
		//setup lock paths
		//this first lock path we set is the searchPath path.
		if (containerPath_ != null) {
			
			// The container is checked before the annotationFolder is resolved, so no folder is
			// created under an object that refuses annotations.
			CMStorePath grandparentPath = CMStoreXPath.parse(containerPath_);
			
			containerAllowAdd_ = allowAddAnnotations(grandparentPath);
			if (!containerAllowAdd_) {
				throw new CMException("cmAddAnnotationNotAllowed",
									  new CMException.Parm("Path", containerPath_));
			}
			
			// returns the full path for the annotationFolder, creating the folder if it doesn't exist.
			parentPath_ = getParentSearchPath(grandparentPath);
			
			adjustLockPaths(requestInfo, parentPath_);
		}
		
		ArrayList<AddDef> addDefs = requestInfo.addDefs_;
		for (int i = 0; i < addDefs.size(); i++) {
			AddDef def = addDefs.get(i);
			
			CMStorePath path = def.searchPath;
			if (path != null) {
				if (!allowAddAnnotations(path)) {
					throw new CMException("cmAddAnnotationNotAllowed",
										  new CMException.Parm("Path", path.toString()));
				}
				// Locks held on the client's path are cleared before searchPath is replaced by the
				// annotationFolder path, which then gets lock flag 11 and is added to the lock
				// paths.
				def.searchPath.clearLocksHaveBeenObtained();
				
				String parent = getParentSearchPath(path);
				def.searchPath = (CMStoreXPath)CMStoreXPath.parse(parent);
				def.searchPath.setLockManagerUsageFlag(lockType);
				addObjectContextToLockPaths(def.searchPath);
			}
			
			// add default policies to addDef
			if (!def.contains(CMProperty.POLICIES)) {
				addDefaultPoliciesToAddDef(def);
			}
		}
	}
	
	private void addDefaultPoliciesToAddDef(AddDef addDef) throws CMException {
		// The empty string yields a root element that addDefaultPolicies fills; only its value
		// child is passed on.
		XMLElement policiesElem = CMXMLUtils.convertXMLString2XMLElement("");
		addDefaultPolicies(policiesElem, addDef);
		XMLElement xmlPoliciesValues = policiesElem.getChildWithName("value");
		addOnePropertyIntoAddDef(addDef, CMProperty.POLICIES.getName() , xmlPoliciesValues, CMObjectClass.ANNOTATION, null, false);
	}
	
	private String getParentSearchPath(ICMStorePath grandparentPath) throws CMException {
		String parentPath = null;
	
		parentPath = verifyAndCreateAnnotationFolder(grandparentPath.toString());
		// An empty or null folder path is reported as no write access to the container.
		if (parentPath == null || parentPath.length() < 1) {
			throw new CMException("cmNoWrite", new CMException.Parm("object", grandparentPath));
		}
		
		return parentPath;
	}
	
	/**
	 * Two queries: the first finds the object class, which is needed to look up the
	 * allowAnnotations property for the second.
	 */
	private boolean allowAddAnnotations(CMStorePath path) throws CMException {
		boolean bAllowAdd = false;
		CMAddAnnotationQueryFunc queryFunc = new CMAddAnnotationQueryFunc();
		queryhelper_.getProps(path, null, queryFunc);
		
		// Check the parent container.
		if (queryFunc.isValidGrandParent()) {
			
			CMObjectClass objClass = queryFunc.getObjectClass();
			queryFunc.reset();
			
			CMProperty prop = objClass.getProperty("allowAnnotations");
			// A class without the property allows no annotations.
			if (prop != null) {
				queryhelper_.getProps(path, new CMProperty[]{prop}, queryFunc); 		
				bAllowAdd = queryFunc.isAllowAnnotation();		
			}
		}
		return bAllowAdd;
	}

	/**
	 * Set the object context of the request to the given parent path and add it to the lock paths. 
	 * 
	 * @param requestInfo
	 * @param parentPath
	 * @throws CMStoreParseException
	 */
	private void adjustLockPaths(RequestInfo requestInfo, String parentPath) throws CMStoreParseException {
		requestInfo.objectContextString_ = parentPath;
		requestInfo.objectContext_ = parsePath(requestInfo.objectContextString_);
		requestInfo.objectContext_.setLockManagerUsageFlag(11);
		
		addObjectContextToLockPaths(requestInfo.objectContext_);
	}
	
	private void addDefaultPolicies(XMLElement policiesElem, AddDef addDef) throws CMException {
		XMLElement valueElem = policiesElem.addChild(null, "value", CMSOAPConstants.NS_SOAP_ENC, "Array");
		addPolicyToXMLElement(valueElem, "group", "CAMID(\"::Everyone\")", everyonePolicyForAnnotation);

		//get owner if the parent object exists; without a container path it is the object's own annotation folder
		String ownerPath = (parentPath_ != null) ? parentPath_ : (addDef.searchPath != null) ? addDef.searchPath.toString() : null;
		Object owner = (ownerPath != null) ? getOwner(CMStoreXPath.parse(ownerPath)) : null;
		if (owner != null) {
			CMObjectReference ref = ((CMDbStoreBaseClassArray) owner).getReference(0);
			if (ref != null) {
				String ownerSearchPath = ref.getSearchPath();
				String objectType = ref.getObjectClass().getName();
				
				addPolicyToXMLElement(valueElem, objectType, ownerSearchPath, ownerPolicyForAnnotation);
			}
		}
	}
	
	private void addPolicyToXMLElement(XMLElement valueElem, String objClass, String searchPath, String[] policy){
		XMLElement itemElem = valueElem.addChild(null, "item", null, null, null);
		XMLElement secObjElem = itemElem.addChild(null, "securityObject", CMSOAPConstants.NS_BIBUS, objClass);
		XMLElement searchPathElem = secObjElem.addChild(null, "searchPath", null, null, null);
		searchPathElem.addChild(null, "value", CMSOAPConstants.NS_XMLSCHEMA, "string", searchPath);
		XMLElement permsElem = itemElem.addChild(null, "permissions", CMSOAPConstants.NS_SOAP_ENC, "Array");
		for (int i=0;i<policy.length;i++){
			XMLElement permItemElem = permsElem.addChild(null, "item", null, null, null);
			permItemElem.addChild(null, "name", null, null, policy[i]);
			permItemElem.addChild(null, "access", null, null, "grant");	
		}
	}
	
	/**
	 * Everyone gets read and traverse; the parent's owner additionally gets setPolicy on each
	 * annotation.
	 */
	private static String[] everyonePolicyForAnnotation = 	 { "read", "traverse" };
	private static String[] ownerPolicyForAnnotation = 		 { "setPolicy" };
	
	private String verifyAndCreateAnnotationFolder(String parent) throws CMException {
		String searchPath = null;
		CMStoreQueryResults results = null;
		CMStorePath context = null;
		CMStorePath parentPath = CMStoreXPath.parse(parent);
		// 128 is the permission required to add under the parent; -1 means the object was not
		// found or the permission is missing.
		int parentObjID = queryhelper_.getObjectIDWithPermissionRequired(parentPath, 128);

	        if(parentObjID == -1)
	        {
			throw new CMException("cmNoWrite", new CMException.Parm("object", parent));
	        }
		
		String objectPath = parent + "/" + "annotationFolder";
		context = CMStoreXPath.parse(objectPath);
		if (store_ == null) {
			store_ = CMExecutionContext.get().getStore();
			lockMgr_ = store_.getLockManager();		
		}
		
		// The parent is locked while checking and creating the folder so two requests cannot both
		// create one; the lock is released in finally even if creation fails.
		parentPath.setLockManagerUsageFlag(11);
		
		lockMgr_.requestLocks(parentPath);
			
		try {
			results = store_.executeQuery(context, null, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
			if (results != null && results.next()) {
				searchPath = results.getSearchPath();
			} else {			
				searchPath = createAnnotationFolder(parentPath, parentObjID);
			}
		} finally {
			if (results != null) {
				results.release();
			}

			// clear and release the locks taken on the parent
			parentPath.clearLocksHaveBeenObtained();
			lockMgr_.releaseLocks();
		}
		
		return searchPath;
	}	
	
	private String createAnnotationFolder(CMStorePath parentPath, int parentObjectID) throws CMException {
		String searchPath = null;
		CMStore store = CMExecutionContext.get().getStore();
		ArrayList<CMProperty> properties = new ArrayList<CMProperty>();
		ArrayList<Object> propValues = new ArrayList<Object>();
		properties.add(CMProperty.OWNER);
		propValues.add(this.getOwner(parentPath));

		properties.add(CMProperty.TENANTID);
		propValues.add(this.getTenantID(parentPath));

		properties.add(CMProperty.POLICIES);
		propValues.add(getDefaultAnnotationFolderPolicies());
		
		String now = CMDateUtils.getIsoDate();
		
		CMStoreQueryResults addResults = null;
		try {
			store.beginTransaction();
			// The ISO timestamp is used as the folder's name, and owner and tenant are copied from
			// the parent.
			addResults = store.addObject(parentObjectID, new CMDbStoreString(now), CMObjectClass.ANNOTATIONFOLDER, 
					 properties, propValues);
			addResults.next();
			searchPath = addResults.getSearchPath();	
			store.commitTransaction();
		} finally {
			// Still in a transaction here only if commit was not reached, so a failed add is
			// rolled back.
			if (store.inTransaction()) {
				try {
					store.rollbackTransaction();
				} catch (Exception ex) {
					// ignore rollback failures so the results below are still released
				}
			}
			if (addResults != null) {
				addResults.release();
			}
		}
		return searchPath;
	}
	
	private byte[] getDefaultAnnotationFolderPolicies() {
		byte[] defaultPolicies = null;
		try {
			// On failure the error is logged and null policies are used for the folder.
			defaultPolicies = AccMan.createAPolicy(PolicyAnnotationFolder);
		}
		catch (AAAException ex) {
			CMIndications.logException(new CMException(ex, "cmErrorInitialObjectPolicy",
													   new CMException.Parm[]{ 
														   new CMException.Parm("objClass", "annotationFolder"),
														       new CMException.Parm("objName", "annotationFolder") } ));
		}
		return defaultPolicies;
	}
	
	/**
	 * One entry for Everyone followed by five permission flags, in the same layout as createPolicy
	 * in addNamespace.
	 */
	private static Object[][] PolicyAnnotationFolder =  new Object[][] {{ "CAMID(\"::Everyone\")", true, true, false, false, true }};
	
	private Object getOwner(CMStorePath path) throws CMException {
		CMAddAnnotationQueryFunc queryFunc = new CMAddAnnotationQueryFunc();
		queryhelper_.getProps(path, new CMProperty[] {CMProperty.OWNER}, queryFunc);
		
		return queryFunc.getProperty(CMProperty.OWNER);

	}
	
	private Object getTenantID(CMStorePath path) throws CMException {
		CMAddAnnotationQueryFunc queryFunc = new CMAddAnnotationQueryFunc();
		queryhelper_.getProps(path, new CMProperty[] {CMProperty.TENANTID}, queryFunc);
		
		return queryFunc.getProperty(CMProperty.TENANTID);
	}
	
}
