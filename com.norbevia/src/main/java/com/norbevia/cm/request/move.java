/*
 * Handles a move request, which relocates the selected objects under one target object, or with
 * the update action copies them there and deletes the originals. getParams turns one request
 * element into a RequestInfo and registers every source and target path for locking, and
 * prepareRequest rejects a union source path. doCommand then works through the source paths one at
 * a time. For each, it queries and validates the sources, then runs executeInDeadlockLoop under a
 * deadlock-retry executor, with one transaction per group. After the last group,
 * executeInDeadlockLoop2 reconciles references between groups, and the result element is written
 * with the total object count followed by the buffered output.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.multitenancy.MultiTenancyUtils;
import com.norbevia.cm.multitenancy.TenantIdCopyAction;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.AuditContext;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandlerWithTarget;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreDuplicateObject;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMWhileDeadlockExecutor;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.CMStoreXPathStep;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMIntList;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cm.util.CMStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class move extends com.norbevia.cm.server.RequestHandlerWithTarget
{

	public move(CMStore s) {
		super(s);
	}

	/**
	 * Holds the parameters that getParams fills and doCommand reads. action_ starts as fail (2),
	 * and clearInvalidReferences_ becomes false only when faultIfObjectReferenced is "true".
	 */
	private class RequestInfo {
		public CMStoreXPath targetContext_ = null;
		public List<ICMStorePath> objectsContexts_;
		public List<String> newNames_;
		// 1 = replace, 2 = fail, 3 = update
		public int action_;		
		public boolean clearInvalidReferences_ = true;
	}

	/**
	 * Carries state between doCommand and the methods the retry executor may call several times.
	 * doCommand reads resultsSrc, results and groupCount back after the executor returns, so the
	 * retry methods must leave the current cursors and the count here.
	 */
	private static class DeadlockContext {
		public CMIntList sourceIds;
		public CMIntList targetIds;
		public CMIntList correctOwnerIds;
		public CMStoreQueryResults resultsSrc;
		public CMStoreQueryResults results;
		public RequestInfo requestInfo;	
		public List<String> permissions;
		public int				perm = 0;
		
		public int groupCount = 0;
		public CMStorePath		objectContext;
		public String newName;
	}

	/**
	 * Only the first source path of the first RequestInfo is checked here, and a union path fails
	 * with cmBadCompoundPathOp. An empty source list just returns, and doCommand later reports it
	 * as cmNoSelectPath.
	 */
	public void prepareRequest(IConfiguration c, Request r) throws CMException
	{
		if (!parseForFirstDataElement())
			return;
		CMStoreXPath srcSearch;

		getParams(didGetParmUsingXMLEl_);

		RequestInfo requestInfo = (RequestInfo)requestsInfo_.get(0);
		if (!(requestInfo.objectsContexts_ != null && requestInfo.objectsContexts_.size() > 0)) {
			return;
		}
		
		srcSearch = (CMStoreXPath)requestInfo.objectsContexts_.get(0);
		if (srcSearch != null && srcSearch.isUnion())
			throw new CMException("cmBadCompoundPathOp", new CMException.Parm("Path", srcSearch.getOriginalPath()));
	}
	
	/**
	 * This is an overridable hook. Together with getNewNames and getMoveResultString, it lets a
	 * subclass read the target and new names from differently named elements and name its result
	 * element, while reusing the move logic.
	 */
	protected XMLElement getTargetSearchPath(XMLElement requestElement) {
		return requestElement.getOptionalChildWithName("target");
	}
	
	protected String getMoveResultString() {
		return "moveResult";
	}
	
	protected XMLElement getNewNames(XMLElement requestElement) {
		return requestElement.getOptionalChildWithName("newName");
	}
	
	public void getParams(XMLElement requestElement) throws CMException
	{
		XMLElement xmlElm = null;
		
		// When prepareRequest has already parsed this same element, its RequestInfo already
		// exists. The call then only clears the marker, so no duplicate entry is added.
		if (didGetParmUsingXMLEl_ == requestElement && requestsInfo_.size() > 0) {
			didGetParmUsingXMLEl_ = null;
			return;
		}

		if (lockedPaths_ == null) {
			lockedPaths_ = new ArrayList<ICMStorePath>();
		}
		RequestInfo requestInfo = new RequestInfo();
		requestsInfo_.add(requestInfo);
		requestInfo.objectsContexts_ = new ArrayList<ICMStorePath>();
		requestInfo.targetContext_ = null;
		requestInfo.action_ = 2;

		// Only a single search path is read for the move command
		xmlElm = requestElement.getOptionalChildWithName("search");
		if (xmlElm != null && xmlElm.value_ != null && xmlElm.value_.length() > 0) {
			CMStoreXPath objectContext = (CMStoreXPath)CMStoreXPath.parse(xmlElm.value_);
			CMObjectClass theClass = getObjectClassForIPF(objectContext);
			checkReadOnlyClass(theClass);
			
			// Every source path, whether from search or from objects, gets lock flag 18 before it
			// joins lockedPaths_, and the target gets 19.
			objectContext.setLockManagerUsageFlag(18);
			addObjectContextToLockPaths(objectContext);
			requestInfo.objectsContexts_.add(objectContext);
		}

		// Only a single target search path is read for the move command
		xmlElm = getTargetSearchPath(requestElement);
		if (xmlElm != null && xmlElm.value_ != null && xmlElm.value_.length() > 0) {
			requestInfo.targetContext_ = parsePath(xmlElm.value_);
			validatePathForNonQueryCommand(requestInfo.targetContext_, "move");

			requestInfo.targetContext_.setLockManagerUsageFlag(19);
			addObjectContextToLockPaths(requestInfo.targetContext_);
		}

		XMLElement optionsXmlElm = requestElement.getOptionalChildWithName("options");
		if (optionsXmlElm != null) {
			xmlElm = optionsXmlElm.getOptionalChildWithName("updateAction");
			if (xmlElm != null && xmlElm.value_ != null && xmlElm.value_.length() > 0) {
				// The match ignores case. Any other non-empty value raises cmBadAttrValue, and an
				// empty value keeps the default action.
				if (xmlElm.value_.equalsIgnoreCase("replace")) {
					requestInfo.action_ = 1;
				}
				else if (xmlElm.value_.equalsIgnoreCase("fail")) {
					requestInfo.action_ = 2;
				}
				else if (xmlElm.value_.equalsIgnoreCase("update")) {
					requestInfo.action_ = 3;
				}
				else {
					throw new CMException("cmBadAttrValue", new CMException.Parm("Value", xmlElm.value_), new CMException.Parm("Attribute", "updateAction"));
				}
			}
			xmlElm = optionsXmlElm.getOptionalChildWithName("faultIfObjectReferenced");
			if (xmlElm != null && xmlElm.value_ != null && xmlElm.value_.length() > 0 && xmlElm.value_.equalsIgnoreCase("true")) {
				requestInfo.clearInvalidReferences_ = false;
			} 
		}

		// Get the new name from the XML
		xmlElm = getNewNames(requestElement);
		if (xmlElm != null) {
			requestInfo.newNames_ = new ArrayList<String>();
			// An array element yields one name per child, with whitespace collapsed and each one
			// validated, and a scalar element yields a single name. doCommand uses these names in
			// order, one per source path.
			if (xmlElm.isArray_)
			{
				if (xmlElm.hasChildren()) {
					for (XMLElement xmlElName : xmlElm.getChildren()) {
						String value = CMStringUtils.collapseWhitespace(xmlElName.value_);
						validateName(value);						
						requestInfo.newNames_.add(value);
					}
				}
			}
			else {
				String value = CMStringUtils.collapseWhitespace(xmlElm.value_);
				validateName(value);						
				requestInfo.newNames_.add(value);
			}			
		}

		// Get all the objects on which to operate
		xmlElm = requestElement.getOptionalChildWithName("objects");
		if (xmlElm != null) {
			List<XMLElement> aClassList = xmlElm.getChildren();
			if (aClassList != null) {
				// Each child of objects adds a source path built from its class element, after
				// read-only classes are rejected. Children whose search path comes back null are
				// skipped.
				ListIterator<XMLElement> iterClass = aClassList.listIterator();
				while (iterClass.hasNext()) {
					XMLElement xmlElClass = iterClass.next();
					checkReadOnlyClass(xmlElClass.xsiType_);
					CMStoreXPath objectContext = getClassObjSearchPath(xmlElClass);
					if (objectContext != null) {
						objectContext.setLockManagerUsageFlag(18);
						addObjectContextToLockPaths(objectContext);
						requestInfo.objectsContexts_.add(objectContext);
					}
				}
			}
		}
	}

	public boolean handle(IConfiguration c, Request r) throws CMException
	{
		return runCommands("moveResponse", "moveReply");
	}

	
	protected void prepareLocks() {
	}
	
	/**
	 * Processes one RequestInfo. Each source path is paired with the next new name when names were
	 * supplied. addBuffer_ is created fresh here, and it is printed only after the total count,
	 * which completes the opening element.
	 */
	public boolean doCommand(Object requestInfoObj, String tabPrefix)
	throws CMException
	{
		boolean noAccessCheckRequired = CMExecutionContext.get().getCurrentUserIsAdministrator();

		RequestInfo requestInfo = (RequestInfo)requestInfoObj;
		if (requestInfo.objectsContexts_.size() < 1) {
			throw new CMException("cmNoSelectPath");
		}

		if (requestInfo.targetContext_ == null)
			throw new CMException("cmNoTargetPath");

		CMStore store = CMExecutionContext.get().getStore();
		
		int objectTotalCount = 0;
		int objectCount = 0;

		out.print(tabPrefix);
		this.emitArrayElement(getMoveResultString(), "cm", "baseClass");

		addBuffer_ = new StringBuffer();

		ListIterator<ICMStorePath> iter = requestInfo.objectsContexts_.listIterator();
		ListIterator<String> iterNames = null;
		if (requestInfo.newNames_ != null)
			iterNames = requestInfo.newNames_.listIterator();

		List<String>			permissions = null;
		int						perm = 0;		
		// Non-administrators query with an explicit "read" permission list and permission mask
		// 1042; administrators skip the access check and use PERM_ADMINQUERY with no list.
		if (!noAccessCheckRequired) {
			permissions = new ArrayList<String>();
			permissions.add("read");
			perm = 1042;
		}
		else {
			perm = CMStore.PERM_ADMINQUERY;
		}

		int groupCount = 0;
		while (iter.hasNext()) {
			CMStorePath			objectContext = (CMStorePath)iter.next();			
			String newName = null;
			if (iterNames != null) {
				newName = iterNames.next();
			}

			CMStoreQueryResults results;
			CMStoreQueryResults resultsSrc = null;
			try {
				handleTarget(requestInfo.targetContext_);
				try {
					// The sources are queried with OP_MOVE_SRC. A not-found result is reported as
					// cmBadTargetNotFound, naming the source path.
					resultsSrc = store.executeQuery(objectContext, null, null, CMStore.OP_MOVE_SRC, perm, permissions);
					results = null;
					objectCount = 0;
				}
				catch (CMStoreObjectNotFound ex) {
					throw new CMException("cmBadTargetNotFound", new CMException.Parm("Path", CMQueryUtils.getPath(store, objectContext)));
				}
				try {
				// This first pass only validates and counts each matched object: tenancy, allowed
				// child class, max occurrences, root selection, target placement and history
				// class. The reset afterwards rewinds the cursor so the move or copy can read it
				// again.
				while (resultsSrc.next()) {
					CMObjectClass objectClass = resultsSrc.getObjectClass();
					String searchPath = resultsSrc.getSearchPath();
					
					CMStoreXPath		srcPath = new CMStoreXPath(searchPath);
					int srcTenantId = resultsSrc.getTenantID();
					String tenantId = tenantRegistry.getTenantIdStringFromInt(srcTenantId); 
					validateTenancy(srcTenantId);
					assertIsValidChildClass(sTargetSearchPath_, targetClass_, objectClass);
					validateMaxOccurs(sTargetSearchPath_, targetClass_, objectClass, tenantId);
					
					// A single-step source path selects a root-level object. It must carry a CAMID
					// literal, and that CAMID must not be a special one.
					if (srcPath.size() == 1) {
						CMStoreXPathStep	firstStep = (CMStoreXPathStep)srcPath.stepAt(0);
						String				camid = firstStep.getCAMIDLiteral();
		
						if (camid == null)
							throw new CMException("cmBadMoveSelectionRoot", new CMException.Parm("Path", CMQueryUtils.getPath(store, srcPath)));
						if (CMCAMIDHelper.isSpecialCAMID(camid))
							throw new CMException("cmBadMoveSelectionSpecial", new CMException.Parm("Path", resultsSrc.getPath()));				
					}
					
					// Rejects a target that lies inside any selected object, or is the object
					// itself.
					if (store.isDescendantOrSelf(requestInfo.targetContext_, srcPath))
						throw new CMException("cmBadTargetDescendantOfSearch",
								new CMException.Parm("Target", CMQueryUtils.getPath(store, requestInfo.targetContext_)),
								new CMException.Parm("Search", CMQueryUtils.getPath(store, srcPath)));
		
					handleTargetOverwrite(store, resultsSrc, srcPath, newName);
		
					if (objectClass == CMObjectClass.HISTORY)
						throw new CMException("cmInvalidMoveRunhistory", new CMException.Parm("Class", objectClass.getName()));
		
					configurationModified(searchPath, objectClass);

					++objectCount;
				}
				resultsSrc.reset();
				
				if (objectCount == 0) {
					throw new CMException("cmBadTargetNotFound", new CMException.Parm("Path", CMQueryUtils.getPath(store, objectContext)));
				}
				
				// A new name can apply to only one object, so a path that matches two or more
				// objects together with a name fails with cmBadNewName.
				if (objectCount > 1 && newName != null) {
					throw new CMException("cmBadNewName");
				}

				DeadlockContext context = new DeadlockContext();		
				context.requestInfo = requestInfo;
				context.resultsSrc = resultsSrc;
				context.results = results;
				context.permissions = permissions;
				context.perm = perm;
				context.groupCount = groupCount;
				context.objectContext = objectContext;
				context.newName = newName;
				try {
					// The executor calls executeInDeadlockLoop by reflection, by its name and its
					// (DeadlockContext, Integer) signature. Renaming it or changing its parameters
					// breaks this lookup at run time, which surfaces as cmUnexpectedError. A
					// CMException passes through unchanged, and any other throwable is wrapped.
					CMWhileDeadlockExecutor.execute(this, context, Class.forName("com.norbevia.cm.request.move").getDeclaredMethod("executeInDeadlockLoop", new Class[] {DeadlockContext.class, Integer.class}));
				}
				catch (CMException ex) {
					throw ex;
				}
				catch (Throwable ex) {
					throw new CMException(ex, "cmUnexpectedError");			
				}
				finally {
					// resultsSrc is read back even on failure, because the loop may have released
					// and replaced the cursor. The outer finally must then release the current
					// cursor, not the old one.
					resultsSrc = context.resultsSrc;
				}
				groupCount = context.groupCount;
				results = context.results;				
				
					// In the second pass, each resulting object is counted, added to the audit
					// context, marked as a configuration change and emitted. Each source path's
					// count adds to objectTotalCount.
					objectCount = 0;
		
					CMExecutionContext	ctx = CMExecutionContext.get();
		
					AuditContext		auditContext = ctx.getAuditContext();
		
					while (results.next()) {
						++objectCount;
		
						CMObjectClass objectClass = results.getObjectClass();
						String searchPath = results.getSearchPath();
						int objectID = results.getObjectID();
						String storeID = store.getObjectStoreID(objectID);
						String defaultName = results.getName();
		
						auditContext.add(objectID, objectClass);
		
						configurationModified(searchPath, objectClass);
		
						emitObject(tabPrefix, objectClass, defaultName, searchPath, storeID);
					}
		
					objectTotalCount += objectCount;		
		
					postSuccessfulOperation();
				} finally {
					if (results != null)
						results.release();
					if (resultsSrc != null)
						resultsSrc.release();
				}
			}
			catch (CMStoreDuplicateObject ex) {			
				// Collect the conflicting names for the error report
				String errorName = objectContext.getName();
				StringBuffer listofNames = new StringBuffer();
				String parentPath = null;
				try {
					parentPath = getPath(requestInfo.targetContext_.toString());
					if (newName == null) {
						CMLocalizedStringArray names = (CMLocalizedStringArray)CMQueryUtils.getProp(store, objectContext, CMProperty.NAME);
						for (int x = 0; x < names.getSize(); x++ ) {
							if (x > 0)
								listofNames.append(",");
							listofNames.append( names.get(x).getValue());
						}
					}
					else
						listofNames.append( newName );
					
				} catch (CMException excep) {
					throw new CMException(excep, "cmDuplicateNameFail", new CMException.Parm[] {new CMException.Parm("Name", errorName)});
				}
				
				throw new CMException("cmNameConflict", new CMException.Parm("Names", listofNames), new CMException.Parm("Root", parentPath));
			}
			catch (Exception ex) {
				throw new CMException(ex, "cmMoveFailed");
			}
		
		}
		
		// Only when at least one group has committed does a second retry loop run, to reconcile
		// references between the groups.
		if (groupCount > 0) {
			DeadlockContext context = new DeadlockContext();		
			context.groupCount = groupCount;
			try {
				CMWhileDeadlockExecutor.execute(this, context, Class.forName("com.norbevia.cm.request.move").getDeclaredMethod("executeInDeadlockLoop2", new Class[] {DeadlockContext.class, Integer.class}));
			}
			catch (CMException ex) {
				throw ex;
			}
			catch (Throwable ex) {
				throw new CMException(ex, "cmUnexpectedError");			
			}
		}
		
		// The count completes the array attribute opened by emitArrayElement. For example, three
		// moved objects print 3]"> before the buffered object output.
		out.print(Integer.toString(objectTotalCount));
		out.print("]\">\r\n");

		out.print(addBuffer_.toString());
		addBuffer_ = null;

		out.print(tabPrefix);
		out.print("</");
		out.print(getMoveResultString());
		out.print(">\r\n");

		return true;
	}
	
	/**
	 * Rejects a source whose tenant may not be contained under the target's tenant, and reports
	 * both tenant ID strings and the target path.
	 */
	private void validateTenancy(int srcTenantId) throws CMException, CMCacheException {
		if (!MultiTenancyUtils.isValidContainment(targetTenantId_, srcTenantId)) {
			 String sourceTenantId = tenantRegistry.getTenantIdStringFromInt(srcTenantId);
			 String targetTenantId = tenantRegistry.getTenantIdStringFromInt(targetTenantId_);
			 throw new CMException("cmInvalidTenantContainment", new CMException.Parm("tenant", sourceTenantId), new CMException.Parm("path", sTargetSearchPath_), new CMException.Parm("parentTenant", targetTenantId));
		}
	}

	/**
	 * Runs one group in a transaction. On entry it empties the ID lists and releases any results,
	 * so a retry starts clean. For update, it re-queries the sources with OP_COPY_SRC, and for the
	 * other actions it rewinds the cursor. Neither step happens when the retry number equals
	 * DBDEADLOCKRETRYMAX.
	 */
	public void executeInDeadlockLoop(DeadlockContext context, Integer deadlockRetryNumber) throws CMException {
		if (context.sourceIds != null) 
			context.sourceIds.setSize(0);
		if (context.targetIds != null) 
			context.targetIds.setSize(0);
		if (context.correctOwnerIds != null) 
			context.correctOwnerIds.setSize(0);
		if (context.results != null) {
			context.results.release();
			context.results = null;							
		}
			
		if (context.requestInfo.action_ == 3 && deadlockRetryNumber.intValue() != AdvancedSettings.DBDEADLOCKRETRYMAX) {
				
			CMStore store = CMExecutionContext.get().getStore();			
			context.resultsSrc.release();
			context.resultsSrc = null;
			try {									
				context.resultsSrc = store.executeQuery(context.objectContext, null, null, CMStore.OP_COPY_SRC, context.perm, context.permissions);
			}
			catch (CMStoreObjectNotFound ex) {
				throw new CMException("cmBadTargetNotFound", new CMException.Parm("Path", CMQueryUtils.getPath(store, context.objectContext)));
			}
		}	
		else if (deadlockRetryNumber.intValue() != AdvancedSettings.DBDEADLOCKRETRYMAX)
			context.resultsSrc.reset();
		
		CMStore store = CMExecutionContext.get().getStore();
		try {
			store.beginTransaction();
			try {		
				// The update action copies the sources under the target and fills the source,
				// target and owner ID lists. Those lists then drive copyReferencesInGroup for the
				// current groupCount, and afterwards the originals are removed through
				// delete.deleteDescendants.
				if (context.requestInfo.action_ == 3) {					 					
					if (context.sourceIds == null)
						context.sourceIds = new CMIntList();
					if (context.targetIds == null)
						context.targetIds = new CMIntList();
					if (context.correctOwnerIds == null)
						context.correctOwnerIds = new CMIntList();
					context.results = copy(context.resultsSrc, targetObjectID_, context.newName, true, context.requestInfo.clearInvalidReferences_, context.requestInfo.action_, context.perm, context.permissions, context.sourceIds, context.targetIds, context.correctOwnerIds, TenantIdCopyAction.keep());			

					store.copyReferencesInGroup(this, context.groupCount, context.sourceIds, context.targetIds, context.correctOwnerIds, null);
					CMWhileDeadlockExecutor.checkSimulateDeadlock(deadlockRetryNumber);
					delete.deleteDescendants(store, context.objectContext, 10, context.requestInfo.clearInvalidReferences_);				
				}
				else {
					context.results = store.move(context.resultsSrc, targetObjectID_, context.newName);
					CMWhileDeadlockExecutor.checkSimulateDeadlock(deadlockRetryNumber);					
				}					
			}
			catch (CMStoreDuplicateObject ex) {
				if (context.requestInfo.action_ != 1 || sTargetSearchPath_ == null)
					throw ex;
			
				if (context.newName != null)
					deleteConflictingObjects(store, context.newName, context.resultsSrc.getSearchPath(), context.requestInfo.clearInvalidReferences_);
				else
				{
					while (context.resultsSrc.next())
						deleteConflictingObjects(store, context.resultsSrc.getName(), context.resultsSrc.getSearchPath(), context.requestInfo.clearInvalidReferences_);
					
					// The deletion loop consumed the cursor that store.move reads next, so it is
					// rewound here.
					context.resultsSrc.reset();
				}

				context.results = store.move(context.resultsSrc, targetObjectID_, context.newName);
				CMWhileDeadlockExecutor.checkSimulateDeadlock(deadlockRetryNumber);					
				if (context.results == null) {
					throw ex;
				}
			}
			store.commitTransaction();
			// groupCount rises only after a commit, so it counts the committed groups, which
			// doCommand and executeInDeadlockLoop2 rely on.
			context.groupCount++;
		}
		finally {
			// If the transaction is still open here, the commit was not reached. The rollback's
			// own errors are ignored, so the original exception propagates.
			if (store.inTransaction()) {
				try { store.rollbackTransaction(); } catch (Exception ignoreError) {}
			}							
		}
	}
	
	/**
	 * In one transaction, references between groups are updated only when more than one group
	 * committed, and the group bookkeeping is always cleaned. Any failure is reported as
	 * cmCopyFailed.
	 */
	public void executeInDeadlockLoop2(DeadlockContext context, Integer deadlockRetryNumber) throws CMException {
		CMStore store = CMExecutionContext.get().getStore();
		try {
			store.beginTransaction();
			if (context.groupCount > 1) {
				store.updateReferencesBetweenGroups(this);
			}
			store.cleanReferenceGroups();
			store.commitTransaction();
		}
		catch (Exception ex) {
			throw new CMException(ex, "cmCopyFailed");
		}
		finally {
			if (store.inTransaction()) {
				try { store.rollbackTransaction(); } catch (Exception ignoreError) {}
			}							
		}
	}

	protected String getOperationName() {
		return "move";
	}
}
