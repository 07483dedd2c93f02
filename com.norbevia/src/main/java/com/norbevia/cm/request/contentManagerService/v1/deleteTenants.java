/*
 * Deletes whole tenants from the content store when a caller asks for it by ID and answers with an
 * empty SOAP response element. getParams turns the requested IDs into a set of integers, and
 * handle runs the work in a fixed order: authorization, a self-deletion check, an active-session
 * check, then for each tenant its content subtrees, its tenant object and its registry entry.
 * While the content is being deleted, getTenantRootStoreIdsUnder records any user-account roots in
 * deletedUserAccounts_, which is handed to the data-set cleaner once every tenant has been
 * deleted. Each store mutation runs in its own transaction and lock scope, so tenants deleted
 * before a later failure stay deleted.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.dbstore.CMDbStoreCacheUtil;
import com.norbevia.cm.dbstore.CMDbStoreFactory;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multitenancy.MyDataSetsRepositoryCleaner;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.AuditContext;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.UserSessionCacheEntry;
import com.norbevia.cm.server.UserSessionsVisitor;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePathFactory;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMIndentedPrintStream;
import com.norbevia.cmutils.path.SearchPathEncoder;
import com.norbevia.pogo.util.NameValuePair;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class deleteTenants extends RequestHandler
{	

	 private CMStorePathFactory pathFactory;
     /**
      * Field initializers run after super(store) returns, so this reads store_ as the superclass
      * constructor left it.
      */
     private CMCache cache = store_.getCache();
	 /**
	  * A set, so an ID listed twice in the request is deleted only once; filled by getParams and
	  * read by every later step.
	  */
	 protected Set<Integer> tenantIdsToDelete;
     /**
      * Search paths of deleted user-account objects, collected across all tenants and passed to
      * cleanDataSetsRepository at the end of handle.
      */
     private List<String> deletedUserAccounts_;

	public deleteTenants(CMStore store) {
		this(store, new CMStorePathFactory());
	}
	
	/**
	 * Lets a subclass supply its own path factory; the public constructor passes a new
	 * CMStorePathFactory.
	 */
	protected deleteTenants(CMStore store, CMStorePathFactory pathFactory)
	{
		super(store);
		 this.pathFactory = pathFactory;

		tenantIdsToDelete = new HashSet<Integer>();
        deletedUserAccounts_ = new ArrayList<String>();

	}
	public void getParams(XMLElement requestElement) throws CMException 
	{	
		XMLElement tenantIdsEle = requestElement.getChildWithName("tenantIDs");

		// With no tenantIDs children the set stays empty and handle skips straight to writing the
		// response.
		if (tenantIdsEle.hasChildren()){
			
			List<XMLElement> itemEles = tenantIdsEle.getChildren();

			for(XMLElement item:itemEles)
			{
				String value = item.value_;
				
				//cannot allow deleting public tenant 0
				if (value==null || value.equals("")){
					throw new CMException("cmCantDeletePublicTenant");
				}else
				{
					try
					 {
						// The false argument is passed through to the registry lookup unchanged.
						Integer id = new Integer(tenantRegistry.getTenantIdIntFromString(value, false));
						tenantIdsToDelete.add(id);
				 	}
				 	catch (CMException e)
				 	{
				 		//ids that cannot be resolved are skipped
				 	}					
				}
			}
		}
	}
	
	public void prepareRequest(IConfiguration c, Request rq) throws CMException {

		getParamsAll();
	}
	
	public boolean handle(IConfiguration config_, Request r) throws CMException
	{
		// Both permission checks come before the empty-set test, so an unauthorized caller is
		// refused even when nothing would be deleted.
		ensureCurrentUserCanDeleteTenant();

		verifyNotTryingToDeleteOwnTenant();

		//short circuit here if we have nothing to delete
		if( tenantIdsToDelete.isEmpty() == false )
		{

			// Scans sessions for all requested tenants before any deletion, so one busy tenant
			// blocks the whole request rather than leaving it half done.
			verifyNoActiveSessions();

			MyDataSetsRepositoryCleaner dataSetCleaner = getMyDataSetsRepositoryCleaner();
			for(Integer tenantId : tenantIdsToDelete){

				try
				{
	                String tenantIdStr = tenantRegistry.getTenantIdStringFromInt(tenantId);
	                // LOB data sources are collected before the tenant's content is removed below.
	                dataSetCleaner.collectLOBDataSources(tenantIdStr);
					deleteTenantedContent(tenantId);
					deleteTenantObject(tenantIdStr);

					// The registry entry is removed only after the store objects are gone; if
					// either store step throws, the tenant stays registered.
					tenantRegistry.deleteTenants(tenantId);
					auditAccess();
				}
				catch(Exception e)
				{
					// Any failure is wrapped, logged and rethrown, which ends the loop; tenants
					// already processed are not restored, and the data-set cleanup below does not
					// run.
					CMException exception = new CMException(e, "cmDeleteTenantsError");
					CMIndications.logException(exception);
					throw exception;
				}
			}

            // Runs once, after all tenants have been deleted, with the accounts gathered from
            // every tenant.
            dataSetCleaner.cleanDataSetsRepository(deletedUserAccounts_);
		}
	
		CMIndentedPrintStream out = new CMIndentedPrintStream(getOut());

		out.indent();
		// Writes a self-closing element whose prefix and namespace URI both come from
		// getMethodNamespace, so a subclass can change the namespace by overriding that one
		// method.
		out.print("<" + getMethodNamespace().getPrefix() + ":" + "deleteTenantsResponse");
		out.print(" xmlns:" + getMethodNamespace().getPrefix() + "=\"" + getMethodNamespace().getUri() + "\"");
		out.println (" />");
		out.unindent();
		return true;
	}

    /**
     * Compares against the caller's own tenant ID and names that tenant in the error so the
     * message identifies it.
     */
    private void verifyNotTryingToDeleteOwnTenant() throws CMException {
        int userTenantId = CMExecutionContext.get().getCurrentUserTenantId();
        if(tenantIdsToDelete.contains(new Integer(userTenantId))) {
            String tenantIdStr = tenantRegistry.getTenantIdStringFromInt(userTenantId);
            String tenantName = tenantRegistry.getTenantObjectDefaultName(store_, tenantIdStr);
            throw new CMException("cmCantDeleteTenantLoggedInto", new CMException.Parm("tenantName", tenantName), new CMException.Parm("tenantID", tenantIdStr));
        }
    }

    /**
     * Overridable so the response can be written somewhere other than oStream.
     */
    protected OutputStream getOut()
	{
		return oStream;
	}



    /**
     * A new cleaner per handle call, since it keeps the LOB sources collected during that call.
     */
    protected MyDataSetsRepositoryCleaner getMyDataSetsRepositoryCleaner()
    {
        return new MyDataSetsRepositoryCleaner(store_, pathFactory);
    }

    /**
     * Removes the tenant object itself, which getTenantRootStoreIdsUnder deliberately leaves out
     * of the content deletion.
     */
    protected void deleteTenantObject(String tenantID) throws CMException {


		CMStoreQueryResults results = null;

        CMExecutionContext ctx = CMExecutionContext.get();
        ctx.setIPFOperation("DELETE");
		AuditContext auditContext = ctx.getAuditContext();
        int cmid = -1;

		try {
			store_.beginTransaction();

			// The ID is quoted through SearchPathEncoder so it is inserted into the path as a
			// string literal.
			CMStoreXPath path = pathFactory.createCMStoreXPath(
																"/directory/tenants/tenant[@tenantID="
																	+ SearchPathEncoder.quoteString(tenantID)
																	+ "]");

			path.setLockManagerUsageFlag(15);
			lockMgr_.requestLocks(path);
			results = store_.executeQuery(path,
											null,
											null,
											CMStore.OP_UPDATE,
											33280,
											null);
			while ( results.next() ) {
                cmid = results.getObjectID();
                // Each matched object is registered with the audit context before it is deleted,
                // so auditAccess can report it.
                auditContext.add(cmid, CMObjectClass.TENANT);
				store_.delete2(results, true, null);
			}
			store_.commitTransaction();
		} finally {
			// If commitTransaction was not reached, inTransaction is still true and the work is
			// rolled back; locks are released on both the success and failure paths.
			if (results != null)
				results.release();
			if (store_.inTransaction())
				store_.rollbackTransaction();
			lockMgr_.releaseLocks();
		}
	}

	public void auditAccess()
	{

        // The category must be set before Audit_Access fires so the audit record is filed under
        // it; handle calls this once per deleted tenant.
        CMExecutionContext.get().setIPFCategory("Audit.Admin.CM");
		CMIndications.Audit_Access();
	}


	private void deleteTenantedContent(Integer tenantID) throws CMException, CMStoreParseException 
	{
		// Ten top-level store locations; tenant-owned roots are looked up separately under each
		// one.
		String[] searchPaths = new String[]{
				"/" + CMObjectClass.CONTENT.toString(),
				"/" + CMObjectClass.CONFIGURATION.toString(),
				"/" + CMObjectClass.ADMINFOLDER.toString(),
				"/" + CMObjectClass.CAPABILITY.toString(),
			    "/" + CMObjectClass.PORTAL.toString(),
				"/" + CMObjectClass.TRANSIENTSTATEFOLDER.toString(),
				"/" + CMObjectClass.CATALOG.toString(),
				"/" + CMObjectClass.RESOURCEFOLDER.toString(),
				"/" + CMObjectClass.FOLDER.toString(),
				"/" + CMObjectClass.DIRECTORY.toString()};

		
		for (String searchPath : searchPaths) {
			List<String> tenantRootStoreIds = getTenantRootStoreIdsUnder(searchPath, tenantID);
			// Each root and its subtree are deleted in a separate transaction, so a failure
			// part-way keeps the roots already deleted.
			for (String storeId : tenantRootStoreIds) {
				deleteObjectAndDescendents(storeId);
			}
		}
	}

    /**
     * perform a scan of all user sessions. If a session exists for any tenants we are attempting to delete then
     * throw an exception and do not delete a single tenant.
     * @throws CMException
     */
    protected void verifyNoActiveSessions() throws CMException
    {
        final Map<String, Integer> tenantsWithActiveSessions = new HashMap<String, Integer>();
        // Counts sessions per tenant, keyed by the tenant's string ID; for example, three sessions
        // of a requested tenant leave a count of 3 under its ID.
        CMExecutionContext.getSessionCache().iterateOverPassports(new UserSessionsVisitor() {
            public void visit(String passportId, UserSessionCacheEntry entry) {
                if( tenantIdsToDelete.contains(entry.getTenantId()) ) {
                    String tenantId = tenantRegistry.getTenantIdStringFromInt(entry.getTenantId());
                    Integer sessionCount = tenantsWithActiveSessions.get(tenantId);
                    sessionCount = new Integer((sessionCount == null ? 0 : sessionCount) + 1);
                    tenantsWithActiveSessions.put(tenantId, sessionCount);
                }
            }
        });

        if(tenantsWithActiveSessions.isEmpty() == false) {
            StringBuilder builder = new StringBuilder();
            // One detail line per blocked tenant, in HashMap order, so the order of the lines is
            // not fixed.
            for(Map.Entry<String, Integer> entry : tenantsWithActiveSessions.entrySet()) {
                String tenantIDStr = entry.getKey();
                String tenantName = tenantRegistry.getTenantObjectDefaultName(store_, tenantIDStr);
                NameValuePair[] params = {
                    new NameValuePair("tenantName", tenantName),
                    new NameValuePair("tenantID", tenantIDStr),
                    new NameValuePair("count", String.valueOf(entry.getValue()))
                };
                builder.append(CMError.getMessage("cmDeleteTenantsActiveSessions_details", params, null)).append("\n");
            }

            // Removes the trailing newline after the last line; the map is not empty here, so the
            // builder always has at least one character.
            builder.delete(builder.length() - 1, builder.length());
            throw new CMException("cmDeleteTenantsActiveSessions", new CMException.Parm("cmDeleteTenantsActiveSessions_details", builder.toString()));
        }
    }

    /**
     * Collect the store ids of the tenant's root objects under the search path.
     * @param searchPath
     */
    protected List<String> getTenantRootStoreIdsUnder(String searchPath, Integer tenantIdToDelete) throws CMException {


        CMStoreQueryResults initialResults = null;
        CMStoreQueryResults tenantRootResults = null;
        try{
            // The first query only resolves the location, such as "/content", to its object ID,
            // which the tenantRoots query then needs.
            CMStoreXPath path = pathFactory.createCMStoreXPath(searchPath,
                    16);
            lockMgr_.requestLocks(path);
                initialResults = store_.executeQuery(path, null, null,
                        CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
            if( initialResults.next() ) {
                int objectId = initialResults.getObjectID();

                String tenantRootsQueryString = createTenantRootsQueryString(objectId, tenantIdToDelete);

                CMStoreXPath tenantRootsQuery = pathFactory.createCMStoreXPath(tenantRootsQueryString);
                tenantRootResults = store_.executeQuery(tenantRootsQuery, null,
                        null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);

                List<String> tenantRootStoreIds = new ArrayList<String>();
                while( tenantRootResults.next() ) {
                    int tenantRootId = tenantRootResults.getObjectID();
                    
                    // We don't want to delete the object if it is the tenant object itself
                    if( tenantRootResults.getObjectClass() == CMObjectClass.TENANT )
                    {
                        continue;
                    }
                    
                    // Returns store IDs rather than deleting here, so both result sets and the
                    // locks are released before deleteObjectAndDescendents opens its own
                    // transaction.
                    String tenantRootStoreId = cache.CMCacheGetStoreId(tenantRootId, true);
                    tenantRootStoreIds.add(tenantRootStoreId);
                    // Records user accounts as a side effect of the lookup, before their subtrees
                    // are deleted.
                    collectDeletedUserAccounts(tenantRootId);
                }

                return tenantRootStoreIds;
            }
            else {
                // A missing location aborts the whole tenant deletion through handle's catch
                // block.
                throw new CMException("cmErrNoObjIn", new CMException.Parm("Location", searchPath));
            }
        } finally {
            if(initialResults != null)
                initialResults.release();
            if(tenantRootResults != null)
                tenantRootResults.release();
            lockMgr_.releaseLocks();

        }
    }

    /**
     * Reads the search path and class from the cache rather than the store; only ACCOUNT objects
     * are recorded.
     */
    protected void collectDeletedUserAccounts(int tenantRootId){

        try {
            String tenantRootSearchPath = cache.CMCacheGetSearchPath(tenantRootId, CMDbStoreCacheUtil.getCacheSearchLocales());
            int classID = cache.CMCacheGetClass(tenantRootId);
            CMObjectClass objectClass = CMDbStoreFactory.objectClasses_.getClassByID(classID);

            if (objectClass == CMObjectClass.ACCOUNT) {
                deletedUserAccounts_.add(tenantRootSearchPath);
            }
        } catch(Exception e){
            // Errors are logged and swallowed, so a failed lookup only leaves that account out of
            // the data-set cleanup and does not stop the deletion.
            CMIndications.logException(e, "Failed to verify the object being deleted is a user account." );
        }
    }

    /**
     * Delete the object with the given store id and all its descendants.
     *
     * @param storeId
     */
    protected void deleteObjectAndDescendents(String storeId) throws CMException, CMStoreParseException {

        CMStoreQueryResults toDelete = null;
        try{
            store_.beginTransaction();
            // descendant-or-self selects the root as well as its whole subtree, so one delete2
            // call removes everything beneath that store ID.
            CMStoreXPath deletePath = pathFactory.createCMStoreXPath("storeID('" + storeId + "')/descendant-or-self::*");
            deletePath.setLockManagerUsageFlag(15);
            lockMgr_.requestLocks(deletePath);
            toDelete = store_.executeQuery(deletePath, null, null,
                    CMStore.OP_DELETE_FORCE,
                    CMStore.PERM_ADMINQUERY,
                    null);
            store_.delete2(toDelete, true, null);
            store_.commitTransaction();
        } finally {
            if (toDelete != null)
                toDelete.release();
            if (store_.inTransaction())
                store_.rollbackTransaction();
            lockMgr_.releaseLocks();
        }
    }

    /**
     * build the tenantRoots() function sub query string
     * @param objectId
     * @param tenantId
     * @return
     */
    private String createTenantRootsQueryString(int objectId, Integer tenantId) {
        StringBuffer pathBuffer = new StringBuffer();
        // For object 42 and tenant 7 this builds tenantRoots(42,'7'), with the tenant ID quoted as
        // a string.
        pathBuffer.append("tenantRoots(").append(objectId).append(",");
           pathBuffer.append("'");
           pathBuffer.append(tenantId);
           pathBuffer.append("'");


        pathBuffer.append(")");
        return pathBuffer.toString();
   }


    /**
     * Only trusted services with unfiltered tenant access or administrators may delete tenants.
     * @throws CMException
     */
    private void ensureCurrentUserCanDeleteTenant() throws CMException
    {
        CMExecutionContext context = CMExecutionContext.get();
        // Trusted services with unfiltered tenant access return early and skip the administrator
        // check.
        if (context.isTrustedServiceWithUnfilteredTenantAccess()) {
            return;
        }

        if(context.getCurrentUserIsAdministrator() == false)
            throw new CMException("cmMustBeSysAdmin");

    }

    /**
     * Intentionally empty; every check happens in handle, after parameters are parsed.
     */
    @Override
    public void validate(IConfiguration c, Request r) throws CMException {
    }

    /**
     * The single source of the response prefix and URI; a later service version can override it.
     */
    protected CMSOAPConstants.XMLNamespace getMethodNamespace() {
        return CMSOAPConstants.NS_CM_1;
    }

}
