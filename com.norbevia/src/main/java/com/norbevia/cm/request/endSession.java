package com.norbevia.cm.request;

import com.norbevia.cm.cam.AAAProvider;
import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMWhileDeadlockExecutor;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cmutils.hash.HashUtil;

import java.util.List;
import java.util.ListIterator;

/**
 * Ends one or more user sessions identified by a search path and passport id, deleting the
 * session's stored objects and then dropping the cached session.
 */
public class endSession extends RequestHandler
{
	public endSession(CMStore store) {
		super(store);
	}

	public endSession(CMStore store, String searchPath, String passportId) {
		super(store);
		searchPath_ = searchPath;
		id_ = passportId;
	}

	private static class DeadlockContext {
		public int sessionObjs[];
	}
	
	/**
	 * Parameters are read once here so that handle can reuse them; when no data element is found
	 * the request is left for handle to parse.
	 */
	public void prepareRequest(IConfiguration c, Request rq) throws CMException {
		
		if (!parseForFirstDataElement()) {
			return;
		}
		getParams(didGetParmUsingXMLEl_);
		
	}
	
	// Check to see if this version of the abstract getParams was called as 
	// part of the prepareRequest. If so just clear the flag and return.
	// Otherwise extract the parms of the request.
	public void getParams(XMLElement requestElement) throws CMException
	{
		// The identity check means only the element already parsed in prepareRequest is skipped,
		// and only once, because the flag is cleared.
		if(didGetParmUsingXMLEl_ == requestElement)
		{
			didGetParmUsingXMLEl_ = null;
			return;	
		}
		
		searchPath_ = requestElement.getOptionalChildValueWithName("search");
		id_ = requestElement.getOptionalChildValueWithName("id");
		
		// Both search and id are required; an empty string is rejected the same way as a missing
		// child.
		if (searchPath_ == null || searchPath_.length() < 1) {
			throw new CMException("cmRequestMissingAttr", new CMException.Parm("Request", "endSession"),
				new CMException.Parm("Attribute", "search"));
		}
		if (id_ == null || id_.length() < 1) {
			throw new CMException("cmRequestMissingAttr", new CMException.Parm("Request", "endSession"),
				new CMException.Parm("Attribute", "id"));
		}
	}

	public boolean handle(IConfiguration c, Request rq) throws CMException
	{
		boolean rc = false;

		// Only allowed while a static request is executing; anything else fails before any output
		// is written.
		if(!(CMExecutionContext.get().executingStaticRequest()))
		{
			throw new CMException("cmStaticRequest", new CMException.Parm("Request", "endSession"));
		}

		XMLElement xmlEl = getRootElement();
		// A batched request ends each listed session in turn, and rc reflects only the last one.
		if (xmlEl.isRequestsChild())
		{
			xmlEl = xmlEl.getSingleChildWithName("requests");
			List<XMLElement> queryList= xmlEl.getChildren();
			ListIterator<XMLElement> iter = queryList.listIterator();
			while(iter.hasNext())
			{
				XMLElement xmlElItem = iter.next();
				getParams(xmlElItem);
				
				rc = doEndSession();
			}
		}
		else
		{
			getParams(xmlEl);
			
			rc = doEndSession();
		}
		
		// write the complete response msg
		out.print("\t<");
		out.print(getCMPrefixString());
		out.print(":");
		out.print("endSessionResponse");
		out.print(" xmlns:");
		out.print("cm");
		out.print("=\"");
		out.print(getBiBusNamespace());
		if(getCMS_V1Namespace() != null)
		{
			out.print("\"");
			out.print(" xmlns:");
			out.print("cm1");
			out.print("=\"");
			out.print(getCMS_V1Namespace());
		}
		out.print("\"/>\r\n");

		return rc;
	}

	public boolean doEndSession() throws CMException
	{
		if(CMIndicationGlobals.bSYS_Info_isEnabled)
			CMIndications.CMTrace("cmEndSession", new CMException.Parm("Path", searchPath_), new CMException.Parm("ID", id_));	

		CMExecutionContext ctx = CMExecutionContext.get();
		
		// The user is ending their session now. They could be logging on later
		// with another passport representing this same session. As such we
		// need to be sure to not get our other state mixed in with their "old"
		// state when they do this.
		ctx.setAccManPassportID(id_);		

		int sessionObject = ctx.getCurrentUserSessionObjectID();
		//require a session object
		if(sessionObject > 0){
			try {
				// Locks are released before new ones are requested, so the session locks are not
				// added to locks already held.
				lockMgr_.releaseLocks();

				ICMStorePath userPath = null;
				userPath = new CMStoreXPath(null, searchPath_ + '/' + "session[@defaultName='" + 
								new HashUtil().hash(id_) + "']", false );
				//we have content store locks on the session objects...
				//we need to have EVERYTHING in the session locked to be able to delete it out properly.
				userPath.setLockManagerUsageFlag( 15 );

				int sessionObjs[] = new int[1];
				sessionObjs[0] = sessionObject;
				//Get the locks we need on the session objects.
				lockMgr_.requestLocksToObjects(sessionObjs, 15);
			

				DeadlockContext context = new DeadlockContext();
				context.sessionObjs = sessionObjs;
								
				// Get all the members of this user's session.
				try {
					
					// The method is found by name and signature, so renaming executeInDeadlockLoop
					// or changing its parameters breaks this only at run time.
					CMWhileDeadlockExecutor.execute(this, context, Class.forName("com.norbevia.cm.request.endSession").getDeclaredMethod("executeInDeadlockLoop",DeadlockContext.class, Integer.class));
				} catch(CMException e) {
					throw e;
				} catch(Throwable t)
				{
					// Any non-CMException, including reflection failures, is wrapped so callers
					// see only CMException.
					throw new CMException(t, "cmUnexpectedError");
				}
			} finally {
				CMExecutionContext.endUserSession(id_);
				lockMgr_.releaseLocks();
			}
		}
		else
		{
			CMExecutionContext.endUserSession(id_);
		}

		if(CMIndicationGlobals.bSYS_Info_isEnabled)
			CMIndications.CMTrace("cmEndSessionCount", new CMException.Parm("SessionCount", Integer.toString(CMExecutionContext.userSessionCacheSize())));
				
		//send the notification for ending a session
		AAAProvider.Action.END_SESSION.sendNotification(id_);	
			
		return true;
	}

	/**
	 * Run by CMWhileDeadlockExecutor and may be retried; deadlockRetryNumber is passed to
	 * checkSimulateDeadlock for each deleted path.
	 */
	public void executeInDeadlockLoop(DeadlockContext context, Integer deadlockRetryNumber) throws CMException
	{
		CMStore store = CMExecutionContext.get().getStore();
		CMStoreQueryResults results = null;
		
		CMProperty[] props = { CMProperty.OBJECTCLASS };
		
		try {
			results = store.executeQuery(context.sessionObjs, props, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
			while (results.next());
			results.reset();
			
			while (results.next()) {
				String path = results.getSearchPath();
				
				// And delete each of them.
				// Hold locked objects and rely on caller to release.
		        delete2.deleteDescendants(store, path, 512, false);
				CMWhileDeadlockExecutor.checkSimulateDeadlock(deadlockRetryNumber);
			}
		} finally {
			if (results != null)
			{
				results.release();
			}
		    // Any transaction left open is rolled back, and a rollback failure is ignored so the
		    // original exception is not hidden.
		    if (store.inTransaction()) {
		        try {
		            store.rollbackTransaction();
		        } catch(Exception ex) {
		          // ignore transaction rollback exceptions
		        }
		    }
		}
	}
	
	private String id_;
	private String searchPath_;

	public void validate(IConfiguration c, Request r)
			throws CMException {
	}
}
