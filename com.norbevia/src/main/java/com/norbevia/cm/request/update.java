package com.norbevia.cm.request;

import com.norbevia.cm.connectors.SDSConnector.SDSConnector;
import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.constants.PortalOptionEnum;
import com.norbevia.cm.dbstore.properties.CMDbStoreTypedNameValuePairArray;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multitenancy.TenantIdUpdateValidator;
import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertySet;
import com.norbevia.cm.properties.CMRetentionRule;
import com.norbevia.cm.properties.CMRetentionRuleArray;
import com.norbevia.cm.properties.CMTypedNameValuePair;
import com.norbevia.cm.server.AccountTemplates;
import com.norbevia.cm.server.AddDef;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.AuditContext;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreDeadlock;
import com.norbevia.cm.store.CMStoreDuplicateObject;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMWhileDeadlockExecutor;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMAAAObjectPropertiesDoc;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMIntList;
import com.norbevia.cm.util.CMQueryUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

////////////////////////////////////////////////////////////////////////
//
// update - update 1 or more types of CM objects
//
////////////////////////////////////////////////////////////////////////
public class update extends ModifyingQuery {

	protected static class UpdateDef implements Comparable<UpdateDef> {
		/**
		 * Cleared when there is nothing to write, or when an update of the current user's account
		 * was already applied to the session.
		 */
		boolean doTheUpdateAction = true;
		/**
		 * Lowest object ID among this def's targets, used to order the updates; it stays
		 * Integer.MAX_VALUE until a target is seen.
		 */
		int minCMID = Integer.MAX_VALUE;

		AddDef addDef;
		// combined permissions of all the queries
		int qPermissions = 0;
		CMStoreQueryResults targetResults;
		ArrayList<CMStoreQueryResults> descendantResults = new ArrayList<CMStoreQueryResults>();
		CMRetentionRuleArray rules = null;

		UpdateDef(AddDef addDef) {
			this.addDef = addDef;
		}

		void release(){
			CMQueryUtils.safeQueryResultsRelease(targetResults);
			for (CMStoreQueryResults results : descendantResults){
				CMQueryUtils.safeQueryResultsRelease(results);
			}
		}

		// order from lowest cmid to highest cmid
		@Override
		public int compareTo(UpdateDef o) {
			// Subtraction cannot overflow for non-negative IDs, but a def whose query found
			// nothing keeps Integer.MAX_VALUE and sorts last.
			return this.minCMID - o.minCMID;
		}

	}

	/**
	 * save off the required information so we don't need to recalculate
	 * in case of deadlock rollback and retry
	 */
	protected static class DeadlockContext {
		public RequestInfo requestInfo;
		public CMIntList affectedObjects;
		public boolean committed = false;

		/** set by queryTargetObjects() and cleared after commit */
		public CMStoreXPath currentPath;
	}

	// contentLocale update requires a call to accountTemplates().update()
	// to invalidate the cache.
	private AccountTemplates accountTemplates = null;

	//----------------------------------------
	public update(CMStore cs) {
		super(cs);
	}

	/* PREPARE-REQUEST ---------------------------------------------------------------------------------------------
		Unpack input and validate it as much as possible
	*/
	@Override
	public void prepareRequest(IConfiguration c, Request rq) throws CMException {
		// Read the input XML into a DOM representation.
		if (parseForFirstDataElement() == false){
			return;
		}
	
		getParams(didGetParmUsingXMLEl_);
	
		RequestInfo requestInfo = (RequestInfo) requestsInfo_.get(0);
		CMStoreXPath objectContext = null;
		if (requestInfo.addDefs_ != null && requestInfo.addDefs_.size() > 0) {
			AddDef addDef = requestInfo.addDefs_.get(0);
			// Verify requested path does not contain invalid compound 
			// operators (OR,AND,NOT).
			objectContext = addDef.searchPath;
			if (objectContext != null && objectContext.isUnion()) {
				throw new CMException("cmBadCompoundPathOp", new CMException.Parm("Path", objectContext.getOriginalPath()));
			}
		}
	}

	/* Override to override the root node of our body -----------------------------------------------------*/
	protected String getUpdateResultString() {
		return "updateResult";
	}

	// UNPACK-INPUT ---------------------------------------------------------------------------------------
	@Override
	public void getParams(XMLElement requestElement) throws CMException {
		// this prevents the double-forward if it comes to us from addOrUpdate
		if (didGetParmUsingXMLEl_ == requestElement && requestsInfo_.size() > 0) {
			didGetParmUsingXMLEl_ = null;
			return;
		}
	
		// Note which paths are locked.
		if (lockedPaths_ == null) {
			lockedPaths_ = new ArrayList<ICMStorePath>();
		}
		
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.requestElement_ = requestElement;
		requestsInfo_.add(requestInfo);

		// Extract the objects to be put from the DOM rep of the input -
		// a representation ready for CM.
		XMLElement xmlElm = requestElement.getOptionalChildWithName("updates");
		if (xmlElm == null) {
			xmlElm = requestElement.getChildWithName("objects");
		}
		List<XMLElement> childElements = xmlElm.getChildren();
		requestInfo.addDefs_ = getObjectsIntoAddDefs(childElements, 13);

		// Be sure selection paths do not contain any function/operator
		// that is not permitted by the non-query commands.
		for (AddDef addDef : requestInfo.addDefs_){
			CMStoreXPath storePath = addDef.searchPath;
			validatePathForNonQueryCommand(storePath, "update");
		}

		parseOptions(requestElement, requestInfo);
		parseResponseDelay(requestElement);
	}

	// ============================================================================
	private void parseResponseDelay(XMLElement requestElement) throws CMException {
		// Check for optional parm that tells us number of milliseconds
		// to delay before returning a response.
		long responseDelay = requestElement.getOptionalChildLongValueWithName("responseDelay", -1);
		if (responseDelay > 0) {
			setResponseDelay(responseDelay);
		}
	}

	// --------------------------------------------------------------
	private void parseOptions(XMLElement requestElement, RequestInfo requestInfo) throws CMException {

		//options are optional, don't fault here
		XMLElement optionsXmlElm = requestElement.getOptionalChildWithName("options");
		if (optionsXmlElm == null) {
			return;
		}

		//returnProperties are optional, don't fault here
		XMLElement returnPropsEle = optionsXmlElm.getOptionalChildWithName("returnProperties");
		if (returnPropsEle != null && returnPropsEle.hasChildren()) {
			CMPropertySet propSet = getPropertySet();
			if (propertiesList_ == null) { propertiesList_ = new ArrayList<CMProperty>(); }
			for (XMLElement item : returnPropsEle.getChildren()) {
				addProperty(item.value_, propertiesList_, propSet);
			}
		}

		// Check for "ignoreInvalidObjectReference" property.
		boolean ignoreInvalidObjectRefs = optionsXmlElm.getOptionalChildBooleanValueWithName("ignoreInvalidObjectReference", false);
		if (ignoreInvalidObjectRefs) {
			requestInfo.failInvalidReferences_ = false;
		}

		// Check for "updateTenantIDRecursive" property.
		requestInfo.updateTenantIDRecursive = optionsXmlElm.getOptionalChildBooleanValueWithName("updateTenantIDRecursive", false);

		// Check for "forceTenantIDUpdateOnDescendants" property.
		requestInfo.forceTenantIdUpdateOnDescendants = optionsXmlElm.getOptionalChildBooleanValueWithName("forceTenantIDUpdateOnDescendants", false);

		// Check for "faultOnEmptySelection" property.
		requestInfo.faultOnEmptySelection = optionsXmlElm.getOptionalChildBooleanValueWithName("faultOnEmptySelection", true);
	}


	/* HANDLE -------------------------------------------------------------------------------------------------------
		run everything, write the results
	*/
	@Override
	public boolean handle(IConfiguration c, Request rq) throws CMException {
		return runCommands("updateResponse", "updateReply");
	}


	/* Run the update for one request and write its result ----------------------------------------------------*/
	@Override
	public boolean doCommand(Object requestInfoObj, String tabPrefix) throws CMException {
		RequestInfo requestInfo = (RequestInfo)requestInfoObj; 
		// fail if selection empty.
		if (requestInfo.addDefs_ == null || requestInfo.addDefs_.size() < 1) {
			throw new CMException("cmNoSelection");
		}
	
		String tabPrefix1 = tabPrefix + "\t";
		CMIntList affectedObjects = new CMIntList();
	
		// put the object info into the buf and dump into the xml body later
		addBuffer_ = new StringBuffer();
	
		DeadlockContext context = new DeadlockContext();
		context.requestInfo = requestInfo;
		context.affectedObjects = affectedObjects;
		context.committed = false;
		try {
			try {
				Class<?>[] args = new Class<?>[] { DeadlockContext.class, Integer.class };
				String methodName = "executeInDeadlockLoop";
				// The method is looked up by name and signature, so renaming executeInDeadlockLoop
				// or changing its parameters breaks this call at run time.
				Method method = update.class.getDeclaredMethod(methodName, args);
				CMWhileDeadlockExecutor.execute(this, context, method);
			} catch (CMException e) {
				throw e;
			} catch (Throwable t) {
				throw new CMException(t, "cmUnexpectedError");
			}
		} catch (CMException failure) {
			// Empty selection, server faults and duplicates are rethrown as they are; every other
			// failure is wrapped in cmUpdateFailed1 naming the path that was being queried when it
			// failed, or "(null)" if none was set.
			if(failure.getCode() == "cmEmptySelection"){
				throw failure;
			// SSE / all of cluster down problems need to rethrow for all queries and all commands
			} else if (CMError.isServerFault(failure)) {
				throw failure;
			// some specific errors
			} else if(failure.getCode() == "cmDuplicateObject"){
				throw failure;
			} else {
				String path = context.currentPath==null? "(null)" : context.currentPath.toString();
				throw new CMException(failure, "cmUpdateFailed1", 
									  new CMException.Parm[] {new CMException.Parm("path", path)});
			}
		}

		if (context.committed) {
			postSuccessfulOperation();
			writeObjects(tabPrefix1, affectedObjects);
		}

		if (accountTemplates != null) {
			accountTemplates.update(CMExecutionContext.get().getCurrentUserContentLocale());
		}

		String objects = addBuffer_.toString();
		addBuffer_ = null;

		emit(tabPrefix);
		emitArrayElement(getUpdateResultString(), "cm", "baseClass", affectedObjects.size() );
		emit(objects);

		emit(tabPrefix);
		emitEndElement(getUpdateResultString());
	
		return true;
	}

	protected void prepareLocks() throws CMException {
		//clear any locks from the request start and than lock it up again for the rest of the request */
		lockMgr_.releaseLocks();

		if (CMExecutionContext.get().getAuthenticateCreateSession()) {
			store_.createSessionStorage();
		}
	
		for (int requestIndex = 0; requestIndex < requestsInfo_.size(); requestIndex++) {
			RequestInfo requestInfo = (RequestInfo) requestsInfo_.get(requestIndex);

			for (AddDef addDef : requestInfo.addDefs_) {
				// Make sure everything's valid
				validateObjectProperties(addDef, requestInfo.failInvalidReferences_);
	
				prepareTriggerDefs(addDef, addDef.searchPath, null);
	
				CMObjectClass objCls = addDef.objectClass;
				if (objCls != CMObjectClass.ACCOUNT &&
					objCls != CMObjectClass.NAMESPACEFOLDER &&
					objCls != CMObjectClass.GROUP &&
					objCls != CMObjectClass.ROLE
					) {
					continue;
				}
	
				// Make sure the base search path is given.
				if (addDef.searchPath == null) {
					throw new CMException("cmNoSelection");
				}
	
				// Set up the search for the path given for the object.
				addDef.searchPath.ResolveCurrentUserSteps(false);
	
				// Execute the query.
				int permissions = 8704;
				CMStoreQueryResults results = store_.executeQuery(addDef.searchPath, null, null,
																  CMStore.OP_QUERY, permissions, null);

				try {
					// for each objects which is found by query, a security proxy
					// is created so it gets authenticated.
					String secObjSearchPath = null;
					int numSecObjs = 0;
					while (results.next()) {
						secObjSearchPath = results.getSearchPath();
						CMObjectClass objClass = results.getObjectClass();
						if (objClass == CMObjectClass.ACCOUNT ||
							objClass == CMObjectClass.GROUP ||
							objClass == CMObjectClass.NAMESPACEFOLDER ||
							objClass == CMObjectClass.ROLE
							) {
							store_.createSecurityProxyObject(CMCAMIDHelper.CAMIDFromSearchPath(secObjSearchPath),
															 null, objClass);
						}
						numSecObjs ++;
					}
	
					// Only an exact single match replaces the search path with the resolved path
					// and is added to the locked paths; zero or several matches leave the path
					// unchanged.
					if (numSecObjs == 1) {
						// Exactly one object found: use its resolved path from now on.
						addDef.searchPath = createXPath(secObjSearchPath);
	
						addDef.searchPath.setLockManagerUsageFlag(14);
						// Just add the path to the locked objects store.
						addObjectContextToLockPaths(addDef.searchPath);
					}
	
				} finally {
					results.release();
					// Released after every def so locks are not held across the queries of later
					// defs.
					lockMgr_.releaseLocks();
				}
			}
		}
	}
	// --BEGINDL-------------------------------------------------------------------------------
	/**
	 * execute the update, wrapped in a retry loop in case of deadlock
	 *
	 * on failure this will rollback the open transaction and rethrow the exception
	 *
	 * last step is to update a context variable so the caller knows to write the results
	 *
	 * @param context stores the input and output of the request
	 * @param deadlockRetryNumber simulate a deadlock if we're this many times through the loop
	 */
	public void executeInDeadlockLoop(DeadlockContext context, Integer deadlockRetryNumber)
			throws CMException {
		// The loop may run again after a deadlock, so output and affected IDs left by a failed
		// attempt are cleared first; otherwise they would be written twice.
		if (addBuffer_ != null) {
			addBuffer_.setLength(0);
		}
		context.affectedObjects.setSize(0);

		ArrayList<AddDef> addDefs = context.requestInfo.addDefs_;
		// UpdateDefs are rebuilt on every attempt so that query results, permissions and minCMID
		// from an earlier attempt are never reused.
		UpdateDef[] updateDefs = new UpdateDef[addDefs.size()];
		for (int i = 0; i < addDefs.size(); ++i) {
			AddDef addDef = addDefs.get(i);
			updateDefs[i] = new UpdateDef(addDef);
		}

		try {
			executeTransactions(context, deadlockRetryNumber, updateDefs);
		} finally {
			/**
			 * controlled recovery,
			 * rollback any database operation in a failed transaction;
			 * a failure of the rollback itself must not be thrown from here
			 */
			try {
				// Runs on success as well, where nothing should be left open; on failure it undoes
				// the partial transaction before the executor retries. A rollback failure is
				// dropped so it cannot hide the original exception.
				store_.rollbackOpenTransaction();
			} catch (Exception e) {
				// fall through
			}
			
			// Each def owns its target and descendant results and releases them whether the
			// attempt committed or not.
			for (UpdateDef updateDef : updateDefs) {
				updateDef.release();
			}
		}
	}

	protected void executeTransactions(DeadlockContext context, Integer deadlockRetryNumber, UpdateDef[] updateDefs)
			throws CMException {
		UpdateRequestTransactionManager transactionManager = new UpdateRequestTransactionManager(store_);
		setTransactionManager(transactionManager);

		transactionManager.beginUpdateRequest();

		transactionManager.beginUpdatingStore();

		try {
			queryTargetObjects(updateDefs, context);
		} catch ( CMException ce) {
			if(ce.getCode().equalsIgnoreCase("cmEmptySelection")){
				if(!context.requestInfo.faultOnEmptySelection){
					// With faultOnEmptySelection off, an empty selection ends the attempt without
					// committing; context.committed stays false, so no objects are written and the
					// result is empty.
					return; //avoid throwing the exception
				}
			}
			throw ce;
		}

		preLockTargetObjects(updateDefs, context);

		// Sorting by lowest object ID makes every request update its targets in the same order,
		// which reduces the chance of two concurrent updates deadlocking each other. Sorting must
		// come after querying, because minCMID is only known then.
		Arrays.sort(updateDefs);
		updateTargetObjects(updateDefs, deadlockRetryNumber, context);

		// The store transaction is committed before retention actions run, so a retention failure
		// cannot undo the update itself.
		transactionManager.commitUpdatingStore();

		doActionsIfRetentionRulesUpdatedCommit(updateDefs);
		transactionManager.commitUpdateRequest();

		// the update was committed successfully
		context.committed = true;
		// Cleared so a later failure is not reported against this path.
		context.currentPath = null;

	}

	private void validateUpdateDef(UpdateDef updateDef) throws CMException {
		AddDef addDef = updateDef.addDef;
		validateName(addDef);

		if (addDef.objectClass == CMObjectClass.SCHEDULE) {
			validateScheduleObject(addDef, true);
			validateCredentialAccess(addDef);
		} else if (addDef.objectClass == CMObjectClass.ARCHIVELOCATION) {
			validateArchiveLocation(addDef);
		}

		if (addDef.name != null && addDef.localizedName == null) {
			addDef.put(CMProperty.DEFAULTNAME, addDef.name);
		}
		if (addDef.localizedName != null) {
			addDef.put(CMProperty.NAME, addDef.localizedName);
		}
		// A def with no properties left keeps its query for validation but does not write to the
		// store.
		if (addDef.size() == 0) {
			updateDef.doTheUpdateAction = false;	// Nothing to do
		}

		if (addDef.contains(CMProperty.RETENTIONS)) {
			setDefaultRetentionRules(addDef);
			updateDef.rules = (CMRetentionRuleArray) addDef.get(CMProperty.RETENTIONS);
			validateRetentionRules(updateDef.rules);
		}
	}

	protected void queryTargetObjects(UpdateDef[] updateDefs, DeadlockContext context)
			throws CMException {
		// created on the first tenant ID update
		TenantIdUpdateValidator tenantIdUpdateValidator = null;

		for (UpdateDef updateDef : updateDefs) {
			// Reset on each attempt because validation or a session update may have cleared it in
			// an earlier try.
			updateDef.doTheUpdateAction = true;
			AddDef addDef = updateDef.addDef;

			CMProperty[] queryProps = null;
			ArrayList<CMProperty> externalPropList = null;
			boolean bUpdatePolicy = false;
			boolean requiresWriteAccess = false;
			boolean updatingSessionVarsOnly = true;

			// Recorded before any check so a failure message can name the path being processed.
			context.currentPath = addDef.searchPath;
			boolean isValidTenantIdUpdate = isValidTenantIdUpdate(context.requestInfo, addDef);

			// Make sure the base dynamic object is given.
			if (addDef.searchPath == null) {
				throw new CMException("cmNoSelectPath");
			}

			resolveIDBasedReferences(addDef, context.requestInfo.failInvalidReferences_, false, null);
			validateUpdateDef(updateDef);

			for (CMProperty prop : addDef.names()) {
				if (prop.isExternal()) {
					if (externalPropList == null) {
						externalPropList = new ArrayList<CMProperty>();
					}
					externalPropList.add(prop);
				}

				// do account properties check for updating the current session
				if (addDef.objectClass == CMObjectClass.ACCOUNT) {
					if (!isSessionVarProperty(prop)) {
						updatingSessionVarsOnly = false;
					}
				}

				if (prop.requiresWriteAccess()) {
					requiresWriteAccess = true;
				}
			}

			// do account options check for updating the current session
			if (addDef.objectClass == CMObjectClass.ACCOUNT) {
				if (updatingSessionVarsOnly) {
					// An account update counts as session-only when every option maps to a user
					// preference; one unknown or unmapped option makes it a normal update.
					if (addDef.contains(CMProperty.OPTIONS)) {
						CMDbStoreTypedNameValuePairArray optionArray =
								(CMDbStoreTypedNameValuePairArray) addDef.get(CMProperty.OPTIONS);
						if (optionArray != null) {
							for (int j = 0; j < optionArray.getSize(); j++) {
								CMTypedNameValuePair item = optionArray.getPair(j);
								String name = item.getName();
								String typeName = item.getTypeName();
								PortalOptionEnum option = PortalOptionEnum.find(name, typeName);
								if (option == null || option.getMappedUserPreference() == null) {
									updatingSessionVarsOnly = false;
									break;
								}
							}
						}
					}
				}
			}

			if (addDef.contains(CMProperty.POLICIES) || addDef.contains(CMProperty.OWNER)) {
				bUpdatePolicy = true;
			}

			boolean membersPropertyIsEmpty = false;
			boolean isUpdatingTenantIDForRole = false;
			if (addDef.objectClass == CMObjectClass.ROLE) {
				if (addDef.contains(CMProperty.MEMBERS) && (addDef.get(CMProperty.MEMBERS) == null)) {
					membersPropertyIsEmpty = true;
				}
				if (addDef.contains(CMProperty.TENANTID)) {
					isUpdatingTenantIDForRole = true;
				}
			}

			boolean settingRunAsOwner = mustVerifyOwnerCredential(addDef, null);
			// These cases need the object ID in column 0 (external lookup, role checks); owner
			// lookup needs OWNER in column 0. Both are read later with getValue(0).
			if ( (addDef.objectClass.isExternal() && externalPropList != null) || membersPropertyIsEmpty || isUpdatingTenantIDForRole) {
				queryProps = new CMProperty[] { CMProperty.ID };
			} else if (settingRunAsOwner) {
				queryProps = new CMProperty[] { CMProperty.OWNER };
			}

			CMStoreXPath objectContext = addDef.searchPath;
			// Adding the version predicate makes a stale version match nothing, so the update
			// falls into the empty-selection handling.
			if (addDef.version != null) {
				StringBuilder pathBuf = new StringBuilder(objectContext.getOriginalPath());
				pathBuf.append("[@version=\"")
					.append(addDef.version)
					.append("\"]");
				objectContext = new CMStoreXPath(pathBuf.toString());
			}

			updateDef.qPermissions |= calculateQueryPermissions(updateDef, bUpdatePolicy, requiresWriteAccess, updatingSessionVarsOnly);

			CMStoreQueryResults results = null;
			try {
				results = store_.executeQuery(objectContext, queryProps, // queryProps are used for external
															// objects or owner lookup
											  null, CMStore.OP_UPDATE, updateDef.qPermissions, null);

				// The first row is consumed here, so the loop below is a do-while to avoid
				// skipping it.
				if (!results.next()) {
					handleEmptySelection(updateDef);
				}
				updateDef.targetResults = results;

				CMProperty[] externalProps = null;
				if (externalPropList != null && externalPropList.size() > 0) {
					externalProps = externalPropList.toArray(new CMProperty[externalPropList.size()]);
				}

				CMExecutionContext ctx = CMExecutionContext.get();
				AuditContext auditContext = ctx.getAuditContext();

				// Check each selected object.
				do {
					CMObjectClass objectClass = results.getObjectClass();
					// Bit 2 of the state marks an object as external.
					boolean isObjectExternal = (results.getState() & 2) != 0;

					// Verify that the target object class matches the one given.
					if (objectClass != addDef.objectClass) {
						throw new CMException("cmClassMismatch2", new CMException.Parm("ClassSource",
																							addDef.objectClass.getName()), new CMException.Parm(
								"ClassTarget", objectClass.getName()));
					}
					// validate that DEFAULTNAME was not set and that it's
					// allowed to set NAME.
					if (isObjectExternal || objectClass == CMObjectClass.NAMESPACE) {
						if (addDef.name != null) {
							if (objectClass == CMObjectClass.NAMESPACE) {
								throw new CMException("cmPropNotUpdateableNamespace",
													  new CMException.Parm("Property", CMProperty.DEFAULTNAME.getName()),
													  new CMException.Parm("Namespace", results.getName()));
							} else { // external objects (Users, Groups, NSFolders)
								throw new CMException("cmPropNotUpdateable1",
													  new CMException.Parm("prop", CMProperty.DEFAULTNAME.getName()));
							}
						} else if (addDef.contains(CMProperty.TENANTID) && objectClass != CMObjectClass.ACCOUNT) {
							addDef.remove(CMProperty.TENANTID);
							isValidTenantIdUpdate = false;
						}
					}

					if (isObjectExternal && externalProps != null) {
						String externalID = results.getValue(0).toString();
						assertExternalPropertiesUpdatable(externalProps, objectClass, externalID);
					}

					if (membersPropertyIsEmpty || isUpdatingTenantIDForRole) {
						Object id = results.getValue(0);
						// The System Administrators role may neither be emptied nor moved to
						// another tenant.
						if (id != null && id.toString().equalsIgnoreCase("::System Administrators")) {
							if (membersPropertyIsEmpty) {
								throw new CMException("cmEmptySysAdmin");
							} else if (isUpdatingTenantIDForRole) {
								throw new CMException("cmCantChangeSysAdminTenantID");
							}
						}
					}

					// An update to the caller's own account may be applied to the session instead
					// of being written to the store.
					if (objectClass == CMObjectClass.ACCOUNT &&
						results.getSearchPath().equals(CMExecutionContext.get().getCurrentUserSearchPath()) &&
						updateSession(addDef)) {
						updateDef.doTheUpdateAction = false;
					}

					if (settingRunAsOwner) {
						assertCredentialAccess((CMBaseClassArray) results.getValue(0));
					}
					
					// the task ID of a schedule is only updated by requests from SDS
					if (objectClass == CMObjectClass.SCHEDULE && !SDSConnector.currentRequestIsFromSDS()) {
						addDef.remove(CMProperty.TASKID);
					}

					// the name of a history object is never updated
					if (objectClass == CMObjectClass.HISTORY) {
						addDef.remove(CMProperty.DEFAULTNAME);
					}
					if(updateDef.doTheUpdateAction) {
						configurationModified(results.getSearchPath(), results.getObjectClass());
					}
					int cmid = results.getObjectID();

					context.affectedObjects.add(cmid);

					if (cmid < updateDef.minCMID) {
						updateDef.minCMID = cmid;
					}

					auditContext.add(cmid, objectClass);

					if (isValidTenantIdUpdate) {
						String tenantIdString = (String) addDef.get(CMProperty.TENANTID);
						int tenantIdInt = tenantRegistry.getTenantIdIntFromString(tenantIdString, false);
						if (tenantIdUpdateValidator == null) {
							tenantIdUpdateValidator = createTenantIdUpdateValidator();
						}
						tenantIdUpdateValidator.addTenantIdUpdateNodeAndValidate(cmid, tenantIdInt);
					}

				} while (results.next());

				if ((addDef.updateAllDescendantNames != null || isValidTenantIdUpdate)) {
					// Results are rewound because the loop above read them to the end.
					results.reset();
					queryDescendants(results, context, updateDef, isValidTenantIdUpdate);
				}

				updateDef.targetResults = results;

				// cleared so the finally block does not release the kept results
				results = null;

				// If we're updating the content locale, tell account templates that
				// it needs to update it's cache.
				if (addDef.objectClass == CMObjectClass.ACCOUNT &&
					addDef.contains(CMProperty.CONTENTLOCALE) &&
					AdvancedSettings.LIMIT_ACCOUNT_TEMPLATE_NAMES ) {
					if (accountTemplates == null) {
						accountTemplates = new AccountTemplates();
					}
					accountTemplates.addAccountSearchPath(updateDef.addDef.searchPath);
				}
			} finally {
				CMQueryUtils.safeQueryResultsRelease(results);
			}
		}
	}

	private void assertExternalPropertiesUpdatable(CMProperty[] externalProps, CMObjectClass objectClass, String externalID)
	throws CMException{
		// MEMBERS is never updatable on an external object; any other external property
		// is refused when the external object already has a value for it
		CMAAAObjectPropertiesDoc docCheckforExternalProps = new CMAAAObjectPropertiesDoc(objectClass, externalID, externalProps);
		
		for (int i=0; i<externalProps.length; i++) {
			// MEMBERS is always refused; any other external property is refused once the external
			// source already has a value for it.
			if (externalProps[i] == CMProperty.MEMBERS || docCheckforExternalProps.getValue(i)!=null) {
				throw new CMException("cmPropNotUpdateable1", new CMException.Parm("prop", externalProps[i].getName()));
			}
		}
	}

	private void queryDescendants(CMStoreQueryResults parentResults,
			DeadlockContext context, UpdateDef updateDef,
			boolean isValidTenantIdUpdate)
			throws CMException {
		AddDef addDef = updateDef.addDef;
		String suffix = "";
		int targetTenantId = 0;
		if (isValidTenantIdUpdate) {
			String tenantId = (String) addDef.get(CMProperty.TENANTID);
			targetTenantId = tenantRegistry.getTenantIdIntFromString(tenantId, false);
		} else {
			suffix = buildHasPropertyDescendentsQuerySuffix(addDef);
		}

		while(parentResults.next()){
			int parentTenantId = parentResults.getTenantID();
			String searchPath = parentResults.getSearchPath();
			// Example: a parent at /content/folder with updateAllDescendantNames [a, b] gives the
			// query /content/folder/descendant::*[hasProperty('a') or hasProperty('b')].
			String query = searchPath + "/descendant::*" + suffix;
			
			CMStoreQueryResults results = null;
			try{
				boolean haveDescendants = false;
				results = store_.executeQuery(
							createXPath(query),
							null,
							null,
							CMStore.OP_UPDATE,
							updateDef.qPermissions,
							null);

				while (results.next()) {
					haveDescendants = true;
					if (isValidTenantIdUpdate) {
						if (!context.requestInfo.forceTenantIdUpdateOnDescendants) {
							// Unless forced, a descendant may only take the new tenant if the
							// rules in isValidToUpdateDescendantTo allow it; one bad descendant
							// fails the whole request.
							if (!isValidToUpdateDescendantTo(results.getTenantID(), targetTenantId, parentTenantId)) {
								String path = CMQueryUtils.getPath(store_, results.getSearchPath());
								throw new CMException("cmInvalidTenantUpdateDescendants", new CMException.Parm("path", path));
							}
						}
					}
					context.affectedObjects.add(results.getObjectID());
				}
				// Empty descendant results are released at once; only non-empty ones are kept for
				// updateDescendants.
				if (haveDescendants) {
					updateDef.descendantResults.add(results);
					// kept results must not be released in the finally block
					results = null;
				}
			}finally{
				CMQueryUtils.safeQueryResultsRelease(results);
			}
		}
	}

	private int calculateQueryPermissions(UpdateDef updateDef, boolean updatePolicy, boolean requiresWriteAccess,
			boolean updatingSessionVarsOnly) throws CMException {
		int result = 0;

		CMExecutionContext exCtx = CMExecutionContext.get();
		boolean bCurrentUser = false;

		// Determine if we are updating the current users account.
		CMStoreXPath searchPath = updateDef.addDef.searchPath;
		if ((updateDef.addDef.objectClass == CMObjectClass.ACCOUNT) &&
			searchPath.toString().equals(exCtx.getCurrentUserSearchPath())) {
			bCurrentUser = true;
		}

		//Administrators do not need to have write privilege when updating
		boolean noAccessCheckRequired = exCtx.getCurrentUserIsAdministrator();

		if (noAccessCheckRequired) {
			requiresWriteAccess = false;
			updatePolicy = false;
			// 0x200 is the flag that drops the access check; administrators also lose the write
			// and policy bits.
			result |= 0x200;
		}

		if (AbstractQuery.grantSDSTraverse(searchPath)) {
			result |= 0x4000;
		}

		if (bCurrentUser) {
			// If this is the current user, and the user is not shared/anonymous or only session
			// variables are updated, don't check permissions.
			if (updatingSessionVarsOnly || !exCtx.getCurrentUserIsSharedAnonymous()) {
				requiresWriteAccess = false;
				result |= 0x200;
			}
		}
		if (requiresWriteAccess) {
			result |= 2;
		}
		if (updatePolicy) {
			result |= 4;
		}
		return result;
	}

	private boolean isSessionVarProperty(CMProperty prop){
		return  prop == CMProperty.CONTENTLOCALE ||
		prop == CMProperty.PRODUCTLOCALE ||
		prop == CMProperty.TIMEZONEID ||
		prop == CMProperty.FORMAT ||
		prop == CMProperty.PORTALPREFERENCES ||
		prop == CMProperty.OPTIONS ||
		prop == CMProperty.USEACCESSIBILITYFEATURES;
	}

	private void handleEmptySelection(UpdateDef updateDef) throws CMException{
		CMStoreXPath objectContext = updateDef.addDef.searchPath;

		assertObjectVersionMatches(objectContext, updateDef.qPermissions, updateDef.addDef.version);

		throw new CMException("cmEmptySelection", new CMException.Parm("Path", CMQueryUtils.getPath(store_,
																										   objectContext)));
	}

	protected TenantIdUpdateValidator createTenantIdUpdateValidator() {
		return new TenantIdUpdateValidator(store_.getCache(), tenantRegistry);
	}

	private boolean isValidToUpdateDescendantTo(int currentTenantId, int tenantIdUpdatingTo, int updateTargetTenantId) {
		// Target with tenant 0: a descendant may move to a non-zero tenant only if it has tenant 0
		// or already has that tenant; moving to 0 is allowed only for descendants already at 0.
		// Target with a non-zero tenant: a descendant must share that tenant. Example: target 0
		// moving to 5 accepts descendants at 0 or 5 and rejects one at 3.
		if (updateTargetTenantId == 0) {
			if (tenantIdUpdatingTo != 0) {
				return currentTenantId == 0 || currentTenantId == tenantIdUpdatingTo;
			} else {
				return currentTenantId == 0;
			}
		} else {
			return currentTenantId == updateTargetTenantId;
		}
	}

	protected CMStoreXPath createXPath(String query) throws CMStoreParseException{
		return new CMStoreXPath(query);
	}

	/**
	 * Precondition: updateAllDescendantNames is not null. An empty list would yield "[]".
	 */
	private String buildHasPropertyDescendentsQuerySuffix(AddDef addDef) {
		StringBuilder suffixBuilder = new StringBuilder();
		ListIterator<CMProperty> iter = addDef.updateAllDescendantNames.listIterator();
		suffixBuilder.append("[");
		while (iter.hasNext()) {
			CMProperty prop = iter.next();
			suffixBuilder.append("hasProperty('")
				.append(prop.getName())
				.append("')");
			if (iter.hasNext()) {
				suffixBuilder.append(" or ");
			}
		}
		suffixBuilder.append("]");
		return suffixBuilder.toString();
	}

	protected void updateTargetObjects(UpdateDef[] updateDefs, Integer deadlockRetryNumber, DeadlockContext context)
			throws CMException {
		for (int i = 0; i < updateDefs.length; ++i) {
			UpdateDef updateDef = updateDefs[i];
			if (updateDef.doTheUpdateAction) {
				CMStoreQueryResults results = updateDef.targetResults;
				AddDef addDef = updateDef.addDef;

				try {
					trimResults(results);
					store_.update(results, addDef.names(), addDef.values());
					// A test hook that can throw a simulated deadlock on the chosen retry, after
					// the store write and before descendants, to exercise rollback.
					CMWhileDeadlockExecutor.checkSimulateDeadlock(deadlockRetryNumber);

					
					if ((addDef.updateAllDescendantNames != null || isValidTenantIdUpdate(context.requestInfo, addDef))) {
						updateDescendants(updateDef, context);
					}

					if (addDef.triggerDefs != null) {
						executeTriggerDefs(addDef.triggerDefs);
					}
				} catch (CMStoreDuplicateObject e) {
					// Report the conflicting names and the parent path when both are known.
					String parentPath = results.getParentSearchPath();
					// A name conflict is reported with the names and parent path when both are
					// known; otherwise a plain duplicate error is raised.
					if (parentPath != null && addDef.localizedName != null) {
						StringBuilder listofNames = new StringBuilder();
						CMLocalizedStringArray names= addDef.localizedName;
						// Create a comma separated list of names in the Exception
						for (int x=0; x < names.getSize(); x++) {
							listofNames.append(names.get(x).getValue());
							listofNames.append(",");
						}
						throw new CMException("cmNameConflict",
											  new CMException.Parm("Names", listofNames),
											  new CMException.Parm("Root", parentPath));
					}
					throw new CMException("cmDuplicateObject");
				}
			}
		}
	}


	/**
	 * Commit the update request with retention.
	 *
	 * This method is controlled in the sense that we catch any CMException from the
	 * retention code (logging it when configured) without rethrowing it. This prevents the
	 * request from rolling back a valid update transaction because the retention code failed.
	 * Basically, we do our best to implement the retention rules (though the user is not
	 * notified of any failures).
	 */
	protected void doActionsIfRetentionRulesUpdatedCommit(UpdateDef[] updateDefs) {
		for (int i = 0; i < updateDefs.length; ++i) {
			UpdateDef updateDef = updateDefs[i];
			if (updateDef.doTheUpdateAction) {
				try {
					CMStoreQueryResults results = updateDef.targetResults;
					CMRetentionRuleArray rules = updateDef.rules;
					if (rules != null) { // Has a rule been added/changed/deleted?
						doActionsOnRetentionRulesChanged(results, rules);
					}
				} catch (CMException retEx) {
					if (AdvancedSettings.LOGRETENTIONRULEERRORS) {
						CMIndications.logException(retEx);
					}
				} finally {
					// Make sure we close the failed transaction
					try {
						store_.rollbackOpenTransaction();
					} catch (Exception e) {
						// continue
					}
				}
			}
		}
	}

	protected void preLockTargetObjects(UpdateDef[] updateDefs, DeadlockContext context)
	throws CMException {
		// if there is more than one target we will pre-lock all target objects
		if (updateDefs.length > 1 && AdvancedSettings.ENABLEPRELOCKOBJECTS) {
			int[] objectIds = context.affectedObjects.toArray();
			store_.lockObjectsInDatabase(objectIds);
		}
	}


	protected void trimResults(CMStoreQueryResults results) {
		results.reset();
	}


	protected void doActionsOnRetentionRulesChanged(CMStoreQueryResults results,
			CMRetentionRuleArray rules) throws CMException {
		doRetentionRules(results, rules);
		doExpirationTime(results, rules);
	}


	protected void doRetentionRules(CMStoreQueryResults results, CMRetentionRuleArray rules)
	throws CMException {
		int ruleCount = rules.getSize();
		for (int ruleIdx = 0; ruleIdx != ruleCount; ++ruleIdx) {
			CMRetentionRule rule = rules.getRule(ruleIdx);
			// Loop over all selected objects, and subject them to the rule.
			trimResults(results);
			while (results.next()) {
				try {
					executeRetentionRule(store_, rule, results.getSearchPath(), -1);
				} catch (CMStoreDeadlock retEx) {
					// Safe to ignore this failure.
					CMIndications.logException(retEx);
				} catch (CMException ex) {
					throw new CMException(ex, "cmRetentionFailed");
				}
			}
		}
	}

	// For each selected object, update the expiration time to match the
	// deletion time in the retention rule.
	protected void doExpirationTime(CMStoreQueryResults results, CMRetentionRuleArray rules)
	throws CMException {
		int ruleCount = rules.getSize();
		for (int ruleIdx = 0; ruleIdx != ruleCount; ++ruleIdx){
			CMRetentionRule rule = rules.getRule(ruleIdx);
			// Loop over all selected objects, and subject them to the rule.
			trimResults(results);
			while (results.next()) {
				try {
					updateExpirationTimeInTransaction(store_, rule, results.getSearchPath(), true);
				} catch (CMException ex) {
					throw new CMException(ex, "cmRetentionFailed");
				}
			}
		}
	}


	//Updates the queried descendants: the tenant ID and the properties listed in updateAllDescendantNames
	protected void updateDescendants(UpdateDef updateDef, DeadlockContext context ) throws CMException {
		AddDef addDef = updateDef.addDef;
		
		for(CMStoreQueryResults resultsDesc : updateDef.descendantResults ){
			ArrayList<CMProperty> properties = new ArrayList<CMProperty>();
			ArrayList<Object> values = new ArrayList<Object>();
			if(isValidTenantIdUpdate(context.requestInfo, addDef)){
				properties.add(CMProperty.TENANTID);
				values.add(addDef.get(CMProperty.TENANTID));
			}
			if (addDef.updateAllDescendantNames != null) {
				properties.addAll(addDef.updateAllDescendantNames);
			}
			// Padding keeps values the same length as properties; descendant properties other than
			// the tenant ID are written as null.
			int fillWithNulls = properties.size()-values.size();
			for (int i=0; i<fillWithNulls; i++) {
				values.add(null);
			}
			store_.update(resultsDesc, properties, values);
		}
	}
	
	/**
	 * Tenant ID changes reach descendants only when the request asked for recursion, the property
	 * is present and the current user may edit tenant IDs; all three must hold.
	 */
	private boolean isValidTenantIdUpdate(RequestInfo info, AddDef addDef) {
		return info.updateTenantIDRecursive && addDef.contains(CMProperty.TENANTID) && CMExecutionContext.get().isAbleToEditTenantId();
	}

	@Override
	protected void validateAddDef(AddDef addDef, RequestInfo info) throws CMException {
		super.validateAddDef(addDef, info);

		if (addDef.contains(CMProperty.TENANTID) &&
			(addDef.objectClass == CMObjectClass.TENANTS
				|| addDef.objectClass == CMObjectClass.TENANT)) 
		{
			throw new CMException("cmReadOnlyProperty", new CMException.Parm("property", CMProperty.TENANTID.getName()), new CMException.Parm("class", addDef.objectClass.getName()));
		}

		// Tenant ID can only be updated together with the recursive option; tenants themselves
		// never accept it.
		if (addDef.contains(CMProperty.TENANTID) && !info.updateTenantIDRecursive) {
			throw new CMException("cmUpdateTenantIDRecursive");
		}
	}
	
}
