/*
 * Deletes one account named by a search path. handle disables the account in its own transaction
 * and gets its object id. It then logs off every active session for that id, collects the
 * account's children as store-id paths, deletes each child, and finally deletes the account and
 * clears the membership cache. Each phase takes and releases its own locks. objectPath, set in
 * prepareRequest, is used by every phase, and the response is an empty deleteAccountResponse
 * element.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.CAM.AAAException;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AccMan;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.UserSessionCache;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMIndentedPrintStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

@SuppressWarnings("synthetic-access")
public class deleteAccount extends RequestHandler
{
	public static final String IPF_CATEGORY = "Audit.RTUsage.CM";

	private String objectPath;

	public deleteAccount(CMStore store)
	{
		super(store);
	}

	@Override
	public void prepareRequest(IConfiguration c, Request rq) throws CMException
	{
		// When no data element is found, objectPath and the IPF info are left unset.
		if (!parseForFirstDataElement()) {
			return;
		}
		objectPath = didGetParmUsingXMLEl_.getChildNonNullValueWithName("objectPath");
		// Set up IPF event info
		CMExecutionContext ctx = CMExecutionContext.get();
		ctx.setIPFCategory(IPF_CATEGORY);
		ctx.setIPFObjectPath(objectPath);
	}

	@Override
	public boolean handle(IConfiguration c, Request rq) throws CMException
	{
		// Replaces the store given to the constructor with the one in the execution context.
		store_ = CMExecutionContext.get().getStore();
		CMStoreXPath path = new CMStoreXPath(objectPath);
		int cmid = disableObject(path);
		// Sessions are ended only after the account has been disabled and committed.
		endActiveSessions(cmid);
		// Children are collected before any deletion and each is deleted by its own path.
		ArrayList<CMStoreXPath> children = queryChildren(path);
		for (CMStoreXPath child : children) {
			deleteObject(child);
		}
		deleteAccountObject(path);
		writeResponse();
		return true;
	}

	private void deleteAccountObject(CMStoreXPath path) throws CMException
	{
		try {
			deleteObject(path);
			// The flag is set only if the delete succeeds, but clearMembershipCache runs in
			// finally either way.
			membershipCacheClear = true;// additionally there is a case where we need to clear the
													// membership cache
		}
		finally {
			clearMembershipCache();
		}
	}

	private Set<String> getActiveSessions(int cmid)
	{
		UserSessionCache usc = CMExecutionContext.getSessionCache();
		return usc.getPassportIds(cmid);
	}

	private void writeResponse()
	{
		// The output stream is reset and set up before the empty element is written.
		reset();
		setUpOutStream();
		CMIndentedPrintStream out = new CMIndentedPrintStream(oStream);
		out.indent();
		out.print("<");
		out.print("deleteAccountResponse");
		out.print("/>");
	}

	private void deleteObject(CMStoreXPath path) throws CMException
	{
		try {
			path.setLockManagerUsageFlag(15);
			// Locks are released in finally even when deleteDescendants throws.
			lockMgr_.requestLocks(path);
			com.norbevia.cm.request.delete2.deleteDescendants(store_, path, 33280, true);
		}
		finally {
			lockMgr_.releaseLocks();
		}
	}

	private boolean isValidPath(CMStoreXPath path) throws CMException
	{
		// A valid path is not a union, holds at most one step after current-user steps are
		// resolved, and its first step carries a CAMID.
		if (path.isUnion()) {
			return false;
		}
		path.ResolveCurrentUserSteps(false, false);
		if (path.size() > 1) {
			return false;
		}
		if (path.getCAMIDFromFirstStep() == null) {
			return false;
		}
		return true;
	}

	/**
	 * Disables the object identified by the searchPath, the object must exist and must be the only
	 * object that matches the searchPath
	 * 
	 * @param path
	 * @return CMID of disabled object
	 * @throws CMException
	 */
	private int disableObject(CMStoreXPath path) throws CMException
	{
		if (!isValidPath(path)) {
			throw new CMException("cmInvalidSearchPath", new CMException.Parm("Path", objectPath));
		}
		CMStoreQueryResults results = null;
		path.setLockManagerUsageFlag(13);
		lockMgr_.requestLocks(path);
		try {
			store_.beginTransaction();
			// Results are read with update intent and write permission, inside the transaction
			// opened above.
			results = store_.executeQuery(path, null, null, CMStore.OP_UPDATE, CMStore.PERM_WRITE, null);
			// No match, a match that is not an account, or a second match all fail the request.
			if (!results.next()) {
				throw new CMException("cmObjectNotFound", new CMException.Parm("Path", objectPath));
			}
			if (results.getObjectClass() != CMObjectClass.ACCOUNT) {
				throw new CMException("cmInvalidSearchPath", new CMException.Parm("Path", objectPath));

			}
			int cmid = results.getObjectID();
			if (results.next()) {
				// More than one object matches the path
				throw new CMException("cmInvalidSearchPath", new CMException.Parm("Path", objectPath));
			}
			// Rewinds the cursor that the two next() calls advanced so the update sees the single
			// row.
			results.reset(); // reset cursor of results we will need them inside of an update
			// The account is only marked disabled here; deletion happens in later phases.
			store_.update(results, Collections.singletonList(CMProperty.DISABLED), Collections.singletonList("true"));
			store_.commitTransaction();
			return cmid;
		}
		finally {
			if (results != null) {
				results.release();
			}
			// Rolls back the open transaction on any throw before commit.
			store_.rollbackOpenTransaction();
			lockMgr_.releaseLocks();
			// Clears the locked mark so the later phases can lock the same path object again.
			path.clearLocksHaveBeenObtained();
		}
	}

	private ArrayList<CMStoreXPath> queryChildren(CMStoreXPath path) throws CMException
	{
		ArrayList<CMStoreXPath> children = new ArrayList<>();
		// A child step "*" under the account path selects its direct children.
		CMStoreXPath childrenPath = new CMStoreXPath(path, "*", true);
		lockMgr_.requestLocks(childrenPath);
		CMStoreQueryResults results = null;
		try {
			results = store_.executeQuery(childrenPath, null, null, CMStore.OP_QUERY, 33280, null);
			while (results.next()) {
				int cmid = results.getObjectID();
				InternalStoreId id = store_.getInternalStoreId(cmid);
				// Objects with no internal store id are skipped.
				if (id == null) {
					continue;
				}
				// Each child is addressed by its store id, so it can be deleted by itself.
				CMStoreXPath child = CMStoreXPath.fromStoreID(id.stringValue());
				children.add(child);
			}
		}
		finally {
			if (results != null) {
				results.release();
			}
			lockMgr_.releaseLocks();
		}
		return children;
	}

	protected void endActiveSessions(int cmid)
	{
		Set<String> activeSessions = getActiveSessions(cmid);
		// Null means the account has no sessions.
		if (activeSessions == null) {
			return;
		}
		final ArrayList<String> sessions;
		// The set is copied while holding its lock, so the logoff loop works on a fixed snapshot.
		synchronized (activeSessions) {
			sessions = new ArrayList<>(activeSessions.size());
			sessions.addAll(activeSessions);
		}
		// The request's own passport id is saved and put back after the loop, whatever the logoff
		// calls leave in the context.
		String currentPassportId = CMExecutionContext.get().getAccManPassportID();
		for (String passportId : sessions) {
			try {
				logoffPassport(passportId);
			}
			catch (AAAException e) {
				logException(e);
			}
		}
		CMExecutionContext.get().setAccManPassportID(currentPassportId);
	}

	void logException(Exception e)
	{
		CMIndications.logException(e);
	}

	/**
	 * Thin instance wrappers around static calls, so a subclass can override them.
	 */
	void logoffPassport(String passportId) throws AAAException
	{
		AccMan.logoffPassport(passportId);
	}

	@Override
	public void validate(IConfiguration c, Request r) throws CMException
	{}

}
