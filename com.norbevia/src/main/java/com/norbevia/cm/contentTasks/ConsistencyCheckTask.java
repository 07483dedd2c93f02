package com.norbevia.cm.contentTasks;

import com.norbevia.CAM.AAAException;
import com.norbevia.cm.accman.CMCAMNamespace;
import com.norbevia.cm.cam.azn.AznUtil;
import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.constants.ContentTaskOption;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.request.delete;
import com.norbevia.cm.server.AccMan;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.NamespaceManager;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ConsistencyCheckTask extends Task {

	private CMProperty[] PROPERTIES_SECURITYREF = new CMProperty[] {
		    CMProperty.CREATIONTIME,
		    CMProperty.SEARCHPATH,
		    CMProperty.OBJECTCLASS,
			CMProperty._FIRSTLOGONNAME };
	private static final int ACTION_NONE  = 0;
	private static final int ACTION_CHECK = 1;	
	private static final int ACTION_FIX   = 2;

	// The effective consistency check action
	private int actionForSec_ = ACTION_NONE;
	
	// Query for the query strings
	private static final String OBJ_QUERY_SUFFIX = "//*[@objectClass='account' or @objectClass='role' or @objectClass='group']";

	// Search paths of the namespaces to perform the check
	private ArrayList<String> effectiveNSsToCheck_ = null;

	// Search paths of the namespaces specified by the caller
	private ArrayList<String> namespaceIdsToCheck_ = null;
	
	private ICMLockManager lockMgr;
	
	public ConsistencyCheckTask(CMStore store, Map<String, Object> runOptions) {
		super(store, runOptions);

		this.lockMgr = store.getLockManager();
	}

	/**
	 * Initialize this task
	 */
	@Override
	public void initialize() {
		// Do nothing now
	}

	// doc in super-class
	@Override
	public void execute() throws CMException {
		try {
			executeConsistencyCheck();
		} catch (CMException e) {
			reportError(e, "error");
			setSucceeded(false);
		} finally {
		    // Releases any locks still held when the check stops early through an exception.
		    lockMgr.releaseLocks();
		}
	}
	
	// Performs the consistency check
	private void executeConsistencyCheck() throws CMException{
		//Set which task to perform
		setEffectiveAction();
		// With neither option on, the task does nothing and still counts as succeeded.
		if(actionForSec_ == ACTION_NONE) {
			return;
		}
		
		//Set on which namespaces to perform 
		setEffectiveNSToPerform();
		// A null list means the user is not authenticated to any non-Norbevia namespace. An empty
		// list, where every requested namespace was rejected, is not an error here; the loop
		// simply does nothing.
		if (effectiveNSsToCheck_ == null) {
			throw new CMException("cmNotAuthenticatedAll");
		}
		
		/*-------------------------------------------------------------------
		  The consistency doesn't stop,
		      - if the lookup of an object in its external namespace fails,
		        we will report the error for that object, and continue with
		        the next object anyway.
		      - if fails on deleting an obsolete object, we will
		        report the error, and continue with the next object
		        anyway.
		  ------------------------------------------------------------------*/
		CMExecutionContext ctx = CMExecutionContext.get();
		for (String sNSSearchPath : effectiveNSsToCheck_) {
			// Collection the obsolete CAMIDs in the namespace.
			String nsId = CMCAMIDHelper.CAMIDFromSearchPath(sNSSearchPath);
			
			for (String objPath : collectInvalidCAMIDs(sNSSearchPath)) {
					String objectId = CMCAMIDHelper.CAMIDFromSearchPath(objPath);
					// The detail lookup may return null when the object is no longer found; the
					// history helper then silently skips reporting it.
					ResultObjProps objProp = getSecurityRefDetail(nsId, objectId);
					if (actionForSec_ == ACTION_CHECK) {
						// Report the obsolete objects, doesn't delete them.
						addConsistencyCheckResultToHistoryDetail(objProp, "cmProxyObjObsolete", null, "info");
					} else if (actionForSec_ == ACTION_FIX) {
						// Delete the obsolete objects
						String sPath = "/directory/namespace[@id=" + CMStoreXPath.attributeQuoteString(nsId) + "]//*[@id="
								+ CMStoreXPath.attributeQuoteString(objectId) + "]";

						// The IPF category is swapped to the audit category only around the delete
						// and is always restored in the finally block, so later logging in this
						// request keeps the caller's category.
						String oldIpfCategory = ctx.getIPFCategory();
						try {
							ctx.setIPFCategory("Audit.RTUsage.CM");
							CMStoreXPath path = new CMStoreXPath(sPath, 15);
							// Locks are taken per object and released in the finally block after
							// each delete, so a failed delete releases its locks before the next
							// object is processed.
							lockMgr.requestLocks(path);
							delete.setClassName();
							delete.deleteObjects(path, true, false, null, true);
							CMIndications.Audit_Access("DELETE", "ACCOUNT", objPath);
							addConsistencyCheckResultToHistoryDetail(objProp,
									"cmProxyObjDeleted", null, "info");
						} catch (CMException e) {
							// A failed delete is recorded as a warning for that object and the
							// loop continues; it does not fail the task.
							addConsistencyCheckResultToHistoryDetail(objProp,
								"cmProxyObjNotDeleted", e, "warn");
						} finally {
							lockMgr.releaseLocks();
							ctx.setIPFCategory(oldIpfCategory);
						}
					}
			}
		}
		
		// Obsolete-namespace policy cleanup runs only when the advanced setting is on and the task
		// is in repair mode; check mode never rewrites policies.
		if(AdvancedSettings.CLEANOBSOLETENAMESPACES) {
			if(actionForSec_ == ACTION_FIX) {
				cleanNamespaces();
			}
		}
	}
	
	// Returns the Invalid CAMIDs frm CM store for a namespace
	private ArrayList<String> collectInvalidCAMIDs(String sNSSearchPath) throws CMException{
		ArrayList<String> CAMIDList_OBSOLETE = new ArrayList<String>();
		for (String camid : getCAMIDListFromCM(sNSSearchPath)) {
			try {
				// A CAMID whose external lookup returns null is treated as obsolete. A lookup that
				// throws is reported as an error, and the CAMID is not added, so it is never
				// deleted.
				if ( null == AccMan.normalizeExternalSearch(camid)) {
					CAMIDList_OBSOLETE.add(camid);
				}
			} catch (Exception ae) {
				CMException ex  = new CMException(ae, "cmErrSearchInExternalNamespace", 
						new CMException.Parm[] { new CMException.Parm("PATH", camid)});
				reportError(ex, "error");
			}
		}
		return CAMIDList_OBSOLETE;
	}
	
	//get the storeIDs of all the objects that have the policies property.
	private ArrayList<String> getStoreIDs() throws CMException {
		CMStoreQueryResults queryResults = null;
		
		try {
			CMProperty prop[] = { CMProperty.STOREID };

			ArrayList<String> storeIDArray = new ArrayList<String>();

			CMStorePath hasPolPath = new CMStoreXPath("//*[hasProperty(\"policies\")]");
			lockMgr.requestLocks(hasPolPath);

			queryResults = getStore().executeQuery(hasPolPath, prop, null,
					CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null, -1, -1);
			// iterate over results
			while (queryResults.next()) {
				storeIDArray.add(queryResults.getValue(0).toString());
			}

			return storeIDArray;
		} finally {
			if(queryResults != null) {
				queryResults.release();
			}
			lockMgr.releaseLocks();
		}
	}
	
	/*--------------------------------------------------------------------------
	  Get the repaired policies from the given Policy:
	  - Policy items that reference a third-party namespace which is no
	    longer valid are removed.
	  Returns null if nothing was changed.
	  -------------------------------------------------------------------------*/
	private byte[] getRepairedPolicies(Object value) throws CMException {
		if (value == null) {
			return null;
		}
		
		boolean updateRequired = false;
		HashMap<String, Boolean> map = new HashMap<String, Boolean>();
		XMLElement policiesVal = null;
		
		try {
			String propValueXML = CMServlet.AAA.DescribePolicy(null, (byte[]) value,
					"<properties xmlns=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\" " +
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
					"xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
					"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:propEnum[]\"><item xsi:type=\"cm:propEnum\">searchPath</item></properties>",
					CMExecutionContext.get().getCAMAdditionalInfo());
			
			XMLElement root = CMXMLUtils.convertXMLString2XMLElement(propValueXML);
			policiesVal = root.getChild("policies", "value");
			
			if(policiesVal != null && policiesVal.children_ != null) {
				for (Iterator <XMLElement>it = policiesVal.children_.iterator(); it.hasNext();)
 	            { 
 	            	XMLElement item = it.next();
 	            	XMLElement elPath = item.getChild("securityObject", "searchPath", "value");
 	            	
 	            	if (elPath != null)
 	            	{
 	            		CMStoreXPath path = new CMStoreXPath( elPath.value_ );
 	            		if (RequestHandler.isThirdPartyReference(path))
 	            		{
 	            			// The map is shared across all items of this one policy, so it can
 	            			// remember the result for a namespace that has already been looked up.
 	            			if (!RequestHandler.isNamespaceValid(map, path, getStore()))
 	            			{
 	            				// Remove the policy item with the invalid proxy user/role
 	            				it.remove();
 	            				updateRequired = true;
 	            			}
 	            		}
 	            	}
 	            }
			}
	
		} catch (AAAException ex) {
			throw new CMException(ex, "cmNoReadPolicy");
		} catch (CMException cme) {
			// The policy could not be processed; leave it unchanged.
			return null;
		}
		//if any changes made then try to create a policy again
		return updateRequired ? getPoliciesBytes(policiesVal) : null;
		
	}

	/*-----------------------------------------------------------------------------
	  
	  Repair the policies of all the objects in CM that have policies:
	  policy items referencing third-party namespaces which are no longer
	  valid are removed.
	 -------------------------------------------------------------------------------*/
	private void cleanNamespaces() throws CMException {
	    
		List<CMProperty> updateProps = new ArrayList<CMProperty>();
		updateProps.add(CMProperty.POLICIES);
		
		List<Object> updateValues = new ArrayList<Object>();
		updateValues.add(null);
			
		CMProperty[] qprops = { CMProperty.POLICIES };

		for (String storeID : getStoreIDs()) {
			CMStoreQueryResults qresults = null;
			CMStoreXPath targetPath = new CMStoreXPath("storeID(\"" + storeID
					+ "\")", 13);
			// Each policy holder is handled in its own transaction. The finally block rolls back
			// any transaction left open when the query, repair or update throws. After a
			// successful commit that rollback is only clean-up, and its failures are ignored.
			try {
				lockMgr.requestLocks(targetPath);
				getStore().beginTransaction(); 
				qresults = getStore().executeQuery(targetPath, qprops, null,
						0,
						33280, null, -1, -1);
				// The object may have disappeared between listing store IDs and this query; then
				// nothing is updated and the empty transaction is committed.
				if (qresults.next()) {
					Object propValue = qresults.getValue(0);
					byte[] newPolicies = getRepairedPolicies(propValue);
					if (newPolicies != null) {
						// The one-element value list is reused across objects; only slot 0 is
						// replaced before each update.
						updateValues.set(0, newPolicies);
						//update with new policies
						getStore().update(qresults, updateProps,updateValues);
					}
				}
				getStore().commitTransaction();
			} finally {
				if(qresults != null) {
					qresults.release();
				}
				try {
					getStore().rollbackOpenTransaction(); // clean-up only.
				} catch (Exception e) {
					// ignore (protection code)
				}		        
				lockMgr.releaseLocks();
			}		
		}

	}

	/**
	 * Rebuilds a policies property document around the pruned items and asks the authorization
	 * service to encode it. Returns null if encoding fails, which the caller treats as "nothing to
	 * update".
	 */
	private byte[] getPoliciesBytes(XMLElement newPolicies) {
		CMExecutionContext context = CMExecutionContext.get();
		AznUtil azn = new AznUtil(CMServlet.AAA, context.getAccManPassportID(), context.getCAMAdditionalInfo());
		byte[] buff = null;
		StringBuffer policyBuf = new StringBuffer("<");
		policyBuf.append(CMProperty.POLICIES.getName())
		.append(" ")
		.append("xsi").append(":").append("type").append("=\"")
		.append("cm").append(":").append(CMProperty.POLICIES.getType().getName()).append("\"")
		.append(XMLElement.getCMPrefixes())
		.append(" >")
		.append(newPolicies.makeXML(null, true, false))
		.append("</").append(CMProperty.POLICIES.getName()).append(">");
		
		try {
			buff = azn.createPolicy(CMProperty.POLICIES.getName(), policyBuf.toString());
		} catch (AAAException e) {
			// Ignore
		}
		return buff;
	}
	
	/* 
	 * Get detail information for the given security reference.
	 */
	private ResultObjProps getSecurityRefDetail(String sNamespaceId, String sObjId) throws CMException {

		String sSearchPath = "/directory/namespace[@id=" + CMStoreXPath.attributeQuoteString(sNamespaceId) + "]//*[@id="
			+ CMStoreXPath.attributeQuoteString(sObjId) + "]";
		CMStoreXPath objectContext = null;
		objectContext = new CMStoreXPath(sSearchPath);

		CMStoreQueryResults results = null;

		try {

			lockMgr.requestLocks(objectContext);
			results = getStore().executeQuery(objectContext, PROPERTIES_SECURITYREF, null,
					0, 0, null);			
			if (!results.next()) {
				return null;
			}

			String sDefaultName = null;
			String sObjectType = null;
			String sPath = null;
			String sFirstLogonName = null;

			// An inactive or unknown namespace yields an empty name.
			String sNSName = getNSNameFromNSId(sNamespaceId);

			if (results.getValue(0) != null) {
				sDefaultName = results.getValue(0).toString();
			}
			if (results.getValue(1) != null) {
				sPath = results.getValue(1).toString();
			}
			if (results.getValue(2) != null) {
				sObjectType = results.getValue(2).toString();
			}
			if (results.getValue(3) != null) {
				sFirstLogonName = results.getValue(3).toString();
			}
			// Values are read by position, matching the order of PROPERTIES_SECURITYREF: creation
			// time, search path, object class, first logon name. Slot 0 therefore holds the
			// creation time, not a name.
			return new ResultObjProps(sDefaultName, sObjectType, sPath, sNSName, sFirstLogonName);

		} finally {
			if (results != null) {
				results.release();
			}
			lockMgr.releaseLocks();
		}
	}

	/*
	 * Get the all CAMIDs from the CM for the specified namespace.
	 */
	private ArrayList<String> getCAMIDListFromCM(String sNamespaceSearchPath) throws CMException {

		// Find the ID of the namespace that contains the security object.
		String sNamespaceIdToCheck = CMCAMIDHelper.CAMIDFromSearchPath(sNamespaceSearchPath);
		String searchPath = "/directory/namespace[@id=" + CMStoreXPath.attributeQuoteString(sNamespaceIdToCheck) + "]"
				+ OBJ_QUERY_SUFFIX; 
		CMStoreXPath objectContext = null;
		ArrayList<String> CAMIDList_CM = new ArrayList<String>();

		try {
			objectContext = new CMStoreXPath(searchPath);
		} catch (CMStoreParseException e) {
			reportWarningOnNamespace(sNamespaceIdToCheck);
			return CAMIDList_CM;
		}

		CMStoreQueryResults results = null;
		int qPermissions = 0;
		CMProperty[] queryProps = new CMProperty[] {CMProperty.SEARCHPATH};
		try {
			lockMgr.requestLocks(objectContext);
			results = getStore().executeQuery(
					objectContext, queryProps, null,
					0, qPermissions, null);

			while (results.next()) {
				// Get the searchpath property which is the external ID of the object (CAMID)
				String path = results.getValue(0).toString();
				if (path != null) {
					CAMIDList_CM.add(path);
				} 
			}

		} finally {
			if (results != null) 
				results.release();
			
			lockMgr.releaseLocks();
		}

		return CAMIDList_CM;
	}

	/*
	 * Get all the external namespace of the current user
	 */
	private ArrayList<String> getValidNamespaceSearchPaths() throws CMException {
		ArrayList<String> validNamespaces = new ArrayList<String>();
		CMExecutionContext currContext = CMExecutionContext.get();
		for (CMObjectReference ref : currContext.getCurrentUserIdentity()) {
			if (ref.getObjectClass() == CMObjectClass.NAMESPACE) {
				String searchPath = ref.getSearchPath();
                if (!CMCAMIDHelper.isNorbeviaNamespace(searchPath)) {
					validNamespaces.add(searchPath);
				}
			}
		}
		// Null rather than an empty list signals "not authenticated anywhere" to
		// getNamespacesToCheck.
		if (validNamespaces.isEmpty()) {
			return null;
		}
		
		return validNamespaces;
	}

	/*
	 * Get the namespaces that will perform consistency check.
	 *   - if user don't specify any namespaces, we check all the namespaces where
	 *     the user is authenticated;
	 *   - if user specifies some namespaces, we'll report the unauthenticated namespaces
	 *     as warnings, and check only on when the use is authenticated to alone.
	 */
	private void getNamespacesToCheck() throws CMException {
		
		ArrayList<String> validNamespaces = getValidNamespaceSearchPaths();
		
		if (validNamespaces == null) {
			// user is not authenticated. Return now.
			return;
		}

		// No namespaces were requested, so every authenticated namespace is checked. Each external
		// namespace the user is not signed in to is reported and marks the task as failed.
		if ((namespaceIdsToCheck_) == null || (namespaceIdsToCheck_.isEmpty())) {
			// All the namespaces where user is authenticated will be checked
			effectiveNSsToCheck_ = validNamespaces;
			
			// Report any namespaces that haven't been authenticated
			for (String sNSId : collectUnAuthenticatedNSes(validNamespaces)) {
				// Report the warning and the namespace where user is not authenticated
				reportWarningOnNamespace(sNSId);
			}
		} else {
			// Caller specifies the namespace set
			effectiveNSsToCheck_ = new ArrayList<String>();

			for (String namespaceToCheck : namespaceIdsToCheck_) {
				// Null entries are skipped without a warning.
				if (namespaceToCheck != null) {
					// A requested namespace is matched by exact string equality against the
					// identity search paths. That is why setNamespaces normalizes each entry
					// before it is stored.
					if (validNamespaces.contains(namespaceToCheck)) {
						effectiveNSsToCheck_.add(namespaceToCheck);
					} else {
						String sNamespaceId = CMCAMIDHelper.CAMIDFromSearchPath(namespaceToCheck);
						reportWarningOnNamespace(sNamespaceId);
					}
				}
			}
		}
	}

	/*
	 * Set the security namespaces to perform.
	 * This is to extract the security namespaces from the parameter securityReferencesContext,
	 */
	private void setNamespaces(String sContext) throws CMException{

		XMLElement root = null;
		root = CMXMLUtils.convertXMLString2XMLElement(sContext);

		if (root != null) {
			XMLElement valueXml = root.getOptionalChildWithName("value");
			if (valueXml != null && valueXml.getChildren() != null) {
				for (XMLElement xmlEl : valueXml.getChildren()) {
					if (xmlEl != null) {
						if (xmlEl.value_ != null) {
							String sValue = xmlEl.value_;
							// Empty values are ignored. The list is created only when at least one
							// non-empty value is present, so a context with no usable entries
							// behaves like no context at all.
							if (sValue.length() != 0) {
								if (namespaceIdsToCheck_ == null) {
									namespaceIdsToCheck_ = new ArrayList<String>();
								}
								CMStoreXPath path = (CMStoreXPath) CMStoreXPath.parse(sValue);
								String nsPath = CMCAMIDHelper.normalizeSecurityReference(getStore(), path, 
                                          false,     
                                          false,
                                          false,
                                          true).toString();
								
								namespaceIdsToCheck_.add(nsPath);
							}
						}
					}
				}
			}
		}
	}

	/*
	 * Set the effective consistency check action if this task.
	 */
	private void setEffectiveAction() throws CMException {

		if (hasOption(ContentTaskOption.repairSecurityReferences)) {
			try {
				if(isBooleanOptionOn(ContentTaskOption.repairSecurityReferences)) { 
					actionForSec_ = ACTION_FIX;
				}
			} catch (CMException e) {
				CMException cmEx = new CMException(e, "cmNoRepair");
				reportError(cmEx, "error");
			}
		}

		// Repair takes priority over check: the check option is read only when repair is not
		// already on. An unreadable option is reported and leaves the action unchanged.
		if (actionForSec_ != ACTION_FIX && hasOption(ContentTaskOption.checkSecurityReferences)) {
			try {
				if(isBooleanOptionOn(ContentTaskOption.checkSecurityReferences)) {
					actionForSec_ = ACTION_CHECK;
				}
			} catch (CMException e) {
				CMException cmEx = new CMException(e, "cmNoCheck");
				reportError(cmEx, "error");
			}
		}
	}

	/*
	 *  Set the security namespaces to perform.
	 */
	private void setEffectiveNSToPerform() throws CMException {

		// Get the namespaces which will be performed on
		Object sSecurityRefCtx = getRunOptionValue(ContentTaskOption.securityReferencesContext);
		if (sSecurityRefCtx != null) {
			// Caller specifies the namespaces
			setNamespaces(sSecurityRefCtx.toString());
		}

		getNamespacesToCheck();
	}

	/*
	 * Collect the namespaces where the access is denied
	 */
	private ArrayList<String> collectUnAuthenticatedNSes(
			ArrayList<String> allAuthenticatedNSes) {
		
		ArrayList<String> list = new ArrayList<String>();
		for (String sNSId : getNamespaceManager().listNamespaces()) {
			if (CMCAMIDHelper.CAMIDIsExternal(sNSId)) {
				String sCAMIDInSingleQuote = "CAMID('" + sNSId + "')";
				String sCAMIDInDoubleQuote = "CAMID(\"" + sNSId + "\")";
				// Identity search paths may quote the ID with either single or double quotes, so
				// both spellings are tested before a namespace is reported as unauthenticated.
				if (!allAuthenticatedNSes.contains(sCAMIDInSingleQuote) 
						&& !allAuthenticatedNSes.contains(sCAMIDInDoubleQuote)){
					list.add(sNSId);
				}
			}
		}
		return list;
	}

	/*
	 * Check if the specified namespace is an active namespace.
	 */
	private boolean doesNamespaceExist(String namespace) {
		return getNamespaceManager().isActiveNamespace(namespace);
	}

	/*
	 * Report the warning message if the namespace is unavailable or
	 * the user is not authenticated to the specified namespace
	 */
	private void reportWarningOnNamespace(String sNamespaceId) throws CMException {

		String sNamespaceName =	getNSNameFromNSId(sNamespaceId);
		CMException.Parm[] parms;
		String errCode;
		// A namespace that is not active gets a "non-existent" message; an active one gets "not
		// authenticated". Either case marks the task as failed.
		if (!doesNamespaceExist(sNamespaceId)) {
			// Namespace is specified, but it doesn't exist
			parms = new CMException.Parm[] { new CMException.Parm("NAME", sNamespaceId) };

			errCode = "cmNamespaceNonExistent";
		} else {
			parms = new CMException.Parm[] { new CMException.Parm("ID", sNamespaceId), new CMException.Parm("Name", sNamespaceName) };

			errCode = "cmNotAuthenticatedToTheNamespace";
		}
		reportError(errCode, "error", parms);
		setSucceeded(false);
	}

	/*
	 * Get the name of namespace which is specified by namespace Id
	 */
	private String getNSNameFromNSId(String sNamespaceId) {

		CMCAMNamespace ns =	getNamespaceManager().getNamespace(sNamespaceId);

		return (ns != null && ns.isActive()) ? ns.getName() : "";
	}

	/*
	 * Get the namespace manager.
	 */
	private NamespaceManager getNamespaceManager() {
		return CMServlet.namespaceManager;
	}

	/*
	 * Add the proxy reference detail to history
	 */
	private void addConsistencyCheckResultToHistoryDetail(ResultObjProps props,
			String sErrorCode, Exception ex, String sSeverity) throws CMException {
		// A null detail happens when the object could not be found again; nothing is reported in
		// that case.
		if (props == null) {
			return;
		}
		reportError(props.getExceptionForMessage(sErrorCode, ex), sSeverity);
	}
	
	/*
	 * Detail information of the proxy reference
	 * 
	 */
	private class ResultObjProps {
		private String objName_ = null;

		private String objType_ = null;

		private String objPath_ = null;

		private String nsName_ = null;

		private String firstLogonName_ = null;

		private Locale contentLocale = CMExecutionContext.get().getRequestLocale("contentLocale").toLocale();

		public ResultObjProps(String objectName, String objectType, String searchPath,
				String namespaceName, String firstLogonName) {
			objName_ = objectName;
			objType_ = objectType;
			objPath_ = searchPath;
			nsName_ = namespaceName;
			// A missing first logon name is replaced with a localized "unknown" text in the
			// request's content locale.
			firstLogonName_ = (firstLogonName == null) ? CMError.getMessage("cmProxyUnknownName", null, contentLocale) : firstLogonName;
		}
		
		public CMException getExceptionForMessage(String sErrorCode, Exception ex) {    		
			// The parameter name NAME is used twice, once for the logon name and once for the
			// namespace name. TIME carries the creation time.
			CMException.Parm[] params = new CMException.Parm[]{
					new CMException.Parm("NAME", firstLogonName_), 
					new CMException.Parm("TIME", objName_),
					new CMException.Parm("TYPE", objType_),
					new CMException.Parm("PATH", objPath_),
					new CMException.Parm("NAME", nsName_)};
			
			return ex == null? new CMException(sErrorCode,params) 
					: new CMException(ex, sErrorCode,params);
		}
	}

}
