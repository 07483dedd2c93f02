/*
 * Turns a list of store search paths into a lock plan. The constructor analyzes each path that
 * still needs locks and classifies it by form: an empty path, a current-user "~" path, a "~~"
 * path, a path led by a node-set function, or plain steps. Each analysis appends an
 * AnalyzedLockInfo to the shared infos_ list, holding a lock mode plus either a path or object
 * IDs, and a lock-manager usage flag. Any branch that cannot narrow the lock calls
 * lockStoreAsLastResort, which sets bLockStore_ so callers see lockEntireStore() return true. The
 * getters and outputStateXML only read the results after construction.
 */
package com.norbevia.cm.locking;

import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multipart.Base64;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.UserSessionCacheEntry;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStorePathFunctionArgument;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStorePredicateInteger;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMIndentedPrintStream;
import com.norbevia.cmutils.xml.XMLUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CMLockAnalysis
{
	/**
	 * Only the value is XML-escaped; the element name is written as given, so callers pass fixed
	 * tag names.
	 */
	private void appendNameValueEncoded(CMIndentedPrintStream out, String name, String value)
	{
		out.print("<" + name + ">");
		out.print(XMLUtils.escape(value));
		out.println("</" + name + ">");
	}

	@SuppressWarnings("unused")
	public void outputStateXML(CMIndentedPrintStream out)
	{
		// When the MAXPATHLOCK limit made the constructor return early, infos_ is empty and only
		// the self-closing element is printed.
		if (infos_.size() == 0)
		{
			out.println("<analysis/>");
			return ;
		}
		out.println("<analysis>");
		out.indent();
		for (AnalyzedLockInfo entry : infos_)
		{
			out.println("<entry>");
			out.indent();
			if (entry != null)
			{
				out.println("<analysisInfo>");
				out.indent();
				if (entry.path != null)
					this.appendNameValueEncoded(out, "path", entry.path.getOriginalPath());

				// The numeric lockMode is reported under the names used for the modes set in this
				// class; any other value prints UNKNOWN.
				if (entry.lockMode == 0)
					this.appendNameValueEncoded(out, "type", "LOCK_QUERY_PATH");
				else if (entry.lockMode == 2)
					this.appendNameValueEncoded(out, "type", "LOCK_ALTERNATE_PATH");
				else if (entry.lockMode == 3)
					this.appendNameValueEncoded(out, "type", "LOCK_OBJECTS_BY_ID");
				else if (entry.lockMode == 1)
					this.appendNameValueEncoded(out, "type", "LOCK_STORE");
				else if (entry.lockMode == 4)
					this.appendNameValueEncoded(out, "type", "LOCK_DEFERRED");
				else if (entry.lockMode == 5)
					this.appendNameValueEncoded(out, "type", "LOCK_PROXY_PATH");
				else
					this.appendNameValueEncoded(out, "type", "UNKNOWN");

				this.appendNameValueEncoded(out, "lockManagerUsage", CMLockManager.LockHandlerTypeStringFromPathUsage(entry.lockManagerUsage));

				if (entry.ifNotExistLockPath != null)
					this.appendNameValueEncoded(out, "ifNotExistPath", entry.ifNotExistLockPath.toString());

				// Only mode 3 carries object IDs; each ID becomes its own objectID element with
				// the ID as an attribute.
				if (entry.lockMode == 3)
				{
					int[] objectIDs = entry.objectsToLock;
					if (objectIDs != null)
					{
						for (int j = 0; j < objectIDs.length; j++)
						{
							out.println("<objectID id=\"" +  objectIDs[j] + "\"/>");
						}
					}
				}
				if (entry.lockMode == 1)
				{
					out.println("<lockStore/>");
				}

				out.unindent();
				out.println("</analysisInfo>");
			}
			out.unindent();
			out.println("</entry>");
		}
		out.unindent();
		out.println("</analysis>\n");
	}

	public CMLockAnalysis(List<ICMStorePath> searchPaths) throws CMException
	{
		// If the number of search paths exceeds the MAXPATHLOCK setting, lock the entire store.
		int size = searchPaths.size();
		// A MAXPATHLOCK of zero or less disables the limit. With a limit of 10 and 11 paths, no
		// path is analyzed, infos_ stays empty, and netLockUsage_ keeps its default.
		if (AdvancedSettings.MAXPATHLOCK > 0 && size > AdvancedSettings.MAXPATHLOCK)
		{
			bLockStore_ = true;
			return;
		}
		String sCampIDSearchPath = null;
		for (ICMStorePath path : searchPaths)
		{
			// Paths whose locks are already held are skipped.
			if (path.getLocksHaveBeenObtained())
			{
				continue;
			}
			else if (sCampIDSearchPath != null)
			{
				// Once a path with a non-zero handler type has been analyzed, later paths whose
				// text starts with that path's text are skipped. For example, after "/a"
				// qualifies, "/a/b" is skipped. Only the most recent qualifying path is
				// remembered.
				if (path.getOriginalPath().startsWith(sCampIDSearchPath))
					continue;
			}
			analyzeQueryForLocks(path);
			int usageFlag = path.getLockManagerUsageFlag();
			// The first time any analysis falls back to a store lock, the net usage is taken from
			// that path's flag and the remaining paths are not analyzed.
			if (bLockStore_)
			{
				netLockUsage_ = parentUsageFromUsage(usageFlag);
				break;
			}
			if (CMLockManager.LockHandlerTypeFromPathUsage(usageFlag) != 0)
			{
				sCampIDSearchPath = path.getOriginalPath();
			}

		}
	}

	public AnalyzedLockInfo[] getAnalysisInfo()
	{
		AnalyzedLockInfo[] result = new AnalyzedLockInfo[infos_.size()];
		// The result is a new array, so changing it does not alter infos_. The elements themselves
		// are shared.
		return infos_.toArray(result);
	}

	public boolean lockEntireStore()
	{
		return bLockStore_;
	}

	public int netLockUsage()
	{
		return netLockUsage_;
	}

	private void analyzeObjectIDs(AnalyzedLockInfo info, int[] objIDs)
	{
		// The IDs are copied, so later writes to the caller's array do not change the info.
		info.objectsToLock = new int[objIDs.length];
		System.arraycopy(objIDs, 0, info.objectsToLock, 0, objIDs.length);
		info.lockMode = 3;
	}

	private void analyzeQueryForLocks(ICMStorePath path) throws CMStoreParseException
	{
		CMExecutionContext execCtx = CMExecutionContext.get();
		// Every info starts as a query-path lock with the path's own usage flag; the branches
		// below overwrite it.
		AnalyzedLockInfo info = new AnalyzedLockInfo();
		info.lockMode = 0;
		info.lockManagerUsage = path.getLockManagerUsageFlag();

		path.ResolveCurrentUserSteps(true);
		int numSteps = path.size();
		CMStorePathStep firstStep = (numSteps > 0) ? path.stepAt(0) : null;
		CMStorePathPredicateFunction function = CMLockAnalysis.getNodesetFunction(path);
		String sOriginalSearchPath = path.getOriginalPath();

		// An empty path is locked by object ID 0.
		if (numSteps == 0)
		{
			info.objectsToLock = new int[]{0};
			info.lockMode = 3;
		}
		else if ( (sOriginalSearchPath.startsWith("~/") || sOriginalSearchPath.equals("~"))
				&& (firstStep != null && firstStep.bCurrentUser_))
		{
			// For "~" the lock is on the current user's internal path. For "~/..." that same path
			// is an ancestor of the target, so the usage is raised through parentUsageFromUsage.
			try
			{
				String userPath = execCtx.getCurrentUserInternalPath();
				info.path = CMStoreXPath.parse(userPath);
				if (!sOriginalSearchPath.equals("~"))
				{
					info.lockManagerUsage = parentUsageFromUsage(info.lockManagerUsage);
				}
			}
			catch (Throwable e)
			{
				// On any failure, lockAccountAsLastResort locks the user's account object, or the
				// whole store if no account ID is found.
				CMIndications.logException(e);
				lockAccountAsLastResort(info, execCtx);
			}
		}
		else if (sOriginalSearchPath.startsWith("~~"))
		{
			// A "~~" path is locked as written. The user's internal path is kept only as the
			// if-not-exist path, and only when the handler type is non-zero.
			info.path = path;
			try
			{
				execCtx = CMExecutionContext.get();
				String userPath = execCtx.getCurrentUserInternalPath();
				if (CMLockManager.LockHandlerTypeFromPathUsage(info.lockManagerUsage) != 0)
				{
					info.ifNotExistLockPath = CMStoreXPath.parse(userPath);
				}
			}
			catch (Throwable e)
			{
				CMIndications.logException(e);
				lockAccountAsLastResort(info, execCtx);
			}
		}
		else if (function != null)
		{
			// dispatch on the id of the leading node-set function
			int funcID = function.function_.getID();
			// Dispatch on the numeric function ID. IDs with no branch below fall back to a store
			// lock.
			if (funcID == 23)
			{
				analyzeURLID(path, info);
			}

			else if ((funcID == 19
					|| funcID == 32
					|| funcID == 36
					) )
			{
				// Locks the function's first path argument, or the namespace path when there is
				// none, with the usage raised to the parent usage.
				info.path = function.getPathArgument(0);
				if (info.path == null)
					info.path = CMLockManager.getNorbeviaNSPath();
				info.lockManagerUsage = parentUsageFromUsage(info.lockManagerUsage);
			}
			else if (funcID == 16)
			{
				info.path = CMLockManager.getNorbeviaNSPath();
				info.lockManagerUsage = parentUsageFromUsage(info.lockManagerUsage);
			}
			else if (funcID == 21)
			{
				info.path = function.getPathArgument(0);
				info.lockManagerUsage = parentUsageFromUsage(info.lockManagerUsage);
			}
			else if (funcID == 15)
			{
				analyzeCAMID(path, info);
			}
			else if (funcID == 28)
			{
				// A single-step path is locked as is. Otherwise the descendant scan starts at step
				// 1, past the function step.
				if (numSteps == 1)
					info.path = path;
				else
					analyzeDescendants(path, 1, info);
			}
			else if (funcID == 30)
			{
				CMStorePath argPath = function.getPathArgument(0);
				// The recursive call records its own info for the argument path, so no info is
				// added for this path.
				analyzeQueryForLocks(argPath);			// analyze for locks
				info = null;							// clear info so we don't create a new one
			}
			else if (funcID == 17)
			{
				// analyzeExpandMembers adds its own infos based on the argument path and this
				// path's usage flag.
				analyzeExpandMembers(function.getPathArgument(0), path.getLockManagerUsageFlag());
				info = null;
			}
			else if (funcID == 29)
			{
				// Every identity account in the current session is locked by ID; an empty account
				// list yields a zero-length ID array.
				UserSessionCacheEntry userSessionEntry = execCtx.getContext().getCurrentUserSession();
				List<Integer> identityObjects = userSessionEntry.getIdentityAccounts();
				int[] accountIDs = new int[identityObjects.size()];
				for (int i = 0; i < identityObjects.size(); i++)
				{
					accountIDs[i] = identityObjects.get(i).intValue();
				}
				analyzeObjectIDs(info, accountIDs);
			}
			else if (funcID == 35)
			{
				// The object ID is read from the first predicate expression of the first argument.
				// The usage is fixed at 0x10 rather than taken from the path.
				CMStorePathFunctionArgument arg = (CMStorePathFunctionArgument)function.args.get(0);
				int objectId = ((CMStorePredicateInteger) arg.PredicateExpressions.get(0)).digit;
				analyzeObjectIDs(info, new int[]{objectId});
				info.lockManagerUsage = 0x10;
			}
			else
				lockStoreAsLastResort(info);
		}
		else
		{
			// A path with no leading function is scanned for descendant steps from step 0.
			analyzeDescendants(path, 0, info);
		}
		// info is null only when a delegated analysis already recorded its own entries.
		if (info != null)
			infos_.add(info);
		if (CMLockManagerLog.bLockManagerLogging_)
			CMLockManager.log_.logAnalysis(info);
	}
	/**
	 * Analyze for locks that are evaluated by an expandMembers function
	 */
	private void analyzeExpandMembers(ICMStorePath storePath, int usage) throws CMStoreParseException
	{
		List<ICMStorePath> list;

		// A union is analyzed member by member; a single path is wrapped in a one-element list.
		if (storePath.isUnion())
		{
			list = storePath.getUnion();
		}
		else
		{
			list = new ArrayList<ICMStorePath>();
			list.add(storePath);
		}

		HashSet<String> namespaces = new HashSet<String>();
		boolean lockDirectory = false;
		boolean lockRoot = false;

		// Priority order is: any member that is neither a CAMID function nor under "/directory"
		// forces a store lock and stops the scan; otherwise a directory member locks "/directory";
		// otherwise CAMID namespaces decide.
		for (ICMStorePath path : list)
		{
			CMStorePathPredicateFunction function = CMLockAnalysis.getNodesetFunction(path);
			if ((function != null) && (function.function_ == CMConstants.FUNC_CAMID_DEF))
			{
				String camid = function.getStringArgument(0);
				String namespace = CMCAMIDHelper.getNamespaceIDFromCAMID(camid);
				namespaces.add(namespace);
			}
			else if (path.toString().startsWith("/directory"))
			{
				lockDirectory = true;
			}
			else
			{
				lockRoot = true;
				break;
			}
		}

		// Example: a union of one CAMID path and "/directory/x" sets only lockDirectory, so a
		// single parent-usage lock on "/directory" is added.
		if (lockRoot)
		{
			AnalyzedLockInfo info = new AnalyzedLockInfo();
			info.lockManagerUsage = usage;
			lockStoreAsLastResort(info);
			infos_.add(info);
		}
		else if (lockDirectory)
		{
			AnalyzedLockInfo info = new AnalyzedLockInfo();
			info.lockMode = 0;
			info.path = new CMStoreXPath("/directory");
			info.lockManagerUsage = parentUsageFromUsage(usage);
			infos_.add(info);
		}
		else if(namespaces.contains(":"))
		{
			AnalyzedLockInfo info = new AnalyzedLockInfo();
			info.lockMode = 0;
			info.path = new CMStoreXPath("/directory/namespace");
			info.lockManagerUsage = parentUsageFromUsage(usage);
			infos_.add(info);
		}
		else if (AdvancedSettings.CAMSEARCHDEFERREDLOCKING)
		{
			// A deferred entry carries no path and has no usage set here.
			AnalyzedLockInfo info = new AnalyzedLockInfo();
			info.lockMode = 4;
			infos_.add(info);
		}
		else
		{
			// The HashSet drops duplicate namespaces and iterates in no fixed order. An empty list
			// adds nothing here, although the deferred branch above still adds one entry when that
			// setting is on.
			for (String ns : namespaces)
			{
				AnalyzedLockInfo info = new AnalyzedLockInfo();
				info.lockMode = 0;
				info.path = CMCAMIDHelper.newInternalPath(ns);
				info.lockManagerUsage = parentUsageFromUsage(usage);
				infos_.add(info);
			}
		}
	}
	/**
	 * Determine whether the path includes a node set function
	 */
	private static CMStorePathPredicateFunction getNodesetFunction(ICMStorePath path)
	{
		// Only the first predicate of the first step is considered. The exact class match means
		// subclasses of the function predicate are not returned.
		if (path.size() == 0 || path.isUnion())
			return null;
		CMStorePathStep step = path.stepAt(0);
		if (step.Predicates != null && step.Predicates.size() > 0)
		{
			Object predicate = step.Predicates.get(0);
			if (predicate.getClass() == CMStorePathPredicateFunction.class)
				return (CMStorePathPredicateFunction)predicate;
		}
		return null;
	}

	private void analyzeDescendants(ICMStorePath path, int iStep, AnalyzedLockInfo info)
	{
		// The scan starts at the caller's index and stops at the first descendant step that is not
		// searching by a globally unique string, or at the first step with a last() predicate.
		for( ; iStep < path.size(); iStep++)
		{
			if (path.stepAt(iStep).isDescendant())
			{
				// Descendant steps that search by a globally unique string do not widen the lock,
				// so scanning continues past them.
				if (!path.stepAt(iStep).searchingByGloballyUniqueString())
				{
					// A descendant search at step 0 has no parent to lock, so the whole store is
					// locked. Later steps lock the parent at that step index with parent usage.
					if (iStep == 0)				// first item is a descendant search
					{
						lockStoreAsLastResort(info);
					}
					else
					{
						info.path = path.getParent(iStep);
						info.lockManagerUsage = parentUsageFromUsage(info.lockManagerUsage);
					}
					break;
				}
			}
			else if (null != path.stepAt(iStep).getPredicateFunction(CMConstants.FUNC_LAST_DEF))
			{
				info.path = path.getParent(iStep);
				info.lockManagerUsage = parentUsageFromUsage(info.lockManagerUsage);
				break;
			}
		}
		// iStep reaches the size only when no break happened. The path is then locked as written
		// and its descendant-step mark is cleared.
		if (iStep == path.size())
		{
			path.clearHasDescendantSteps();
			info.path = path;
		}
	}

	private void analyzeURLID(ICMStorePath path, AnalyzedLockInfo info) throws CMStoreParseException
	{
		int numSteps = path.size();
		CMStorePathPredicateFunction func = CMLockAnalysis.getNodesetFunction(path);
		// The first string argument is Base64-decoded into text. A null argument locks the store.
		String sURLID = func.getStringArgument(0);
		int iObjID = -1;
		if (sURLID != null)
		{
			byte[] data = Base64.decode(sURLID);
			String urlPath = new String(data);
			// Text starting with "+1" holds a path after its first colon, which is parsed and
			// analyzed as a CAMID.
			if (urlPath.startsWith("+1"))
			{
				int iColon = urlPath.indexOf(":");
				CMStorePath camPath = new CMStoreXPath(urlPath.substring(iColon + 1));
				analyzeCAMID(camPath, info);
			}
			else
			{
				// Otherwise the text before the first colon is read as an object ID.
				int iColon = urlPath.indexOf(":");
				iObjID = Integer.parseInt(urlPath.substring(0, iColon));
				urlPath = null;
				boolean bObjectValid = false;
				try
				{
					CMStore store = CMExecutionContext.get().getStore();
					// Both store reads happen while holding the lock handler's monitor.
					synchronized (CMLockManager.getLockHandler())
					{
						if (store.isObjectIDValid(iObjID))
						{
							if (numSteps > 1)
								urlPath = store.getObjectSearchPath(iObjID);
							bObjectValid = true;
						}
					}
				}
				catch(CMException ex) 	{ CMIndications.logException(ex); }

				// With more steps and a known search path, the lock is the object's path plus this
				// path's steps from 1 onward. A valid object alone is locked by ID. Anything else
				// locks the store; store errors are logged and count as an invalid object.
				if (numSteps > 1 && urlPath != null)
				{
					info.path = new CMStoreXPath(urlPath);
					info.path.append(path, 1);
				}
				else if (bObjectValid)
				{
					info.objectsToLock = new int[1];
					info.objectsToLock[0] = iObjID;
					info.lockMode = 3;
				}
				else
					lockStoreAsLastResort(info);
			}
		}
		else
		{
			lockStoreAsLastResort(info);
		}
	}

	private void analyzeCAMID(ICMStorePath path, AnalyzedLockInfo info) throws CMStoreParseException
	{
		CMStorePathPredicateFunction func = CMLockAnalysis.getNodesetFunction(path);
		String camid = func.getStringArgument(0);
		// External CAMIDs take the deferred or coarse analysis depending on
		// CAMSEARCHDEFERREDLOCKING; all others are treated as internal.
		if (CMCAMIDHelper.CAMIDIsExternal(camid))
		{
			if (AdvancedSettings.CAMSEARCHDEFERREDLOCKING)
				analyzeExternalCAMIDDeferred(path, info, camid);
			else
				analyzeExternalCAMIDCoarse(path, info, camid);
		}
		else
			analyzeInternalCAMID(path, info, camid);
	}

	public static int parentUsageFromUsage(int usage)
	{
		// Handler types 0, 6 and 7 map to 0x10, type 4 maps to 0xd, and any other usage is
		// returned unchanged.
		if (CMLockManager.LockHandlerTypeFromPathUsage(usage) == 0 ||
			CMLockManager.LockHandlerTypeFromPathUsage(usage) == 6 ||
			CMLockManager.LockHandlerTypeFromPathUsage(usage) == 7)
		{
			usage = 0x10;
		}
		else if (CMLockManager.LockHandlerTypeFromPathUsage(usage) == 4)
		{
			usage = 0xd;
		}
		return usage;
	}

	private void analyzeInternalCAMID(ICMStorePath path, AnalyzedLockInfo info, String camid) throws CMStoreParseException
	{
		int numSteps = path.size();
		// A non-fixed CAMID starting with "::" carries an object ID. A non-positive ID keeps the
		// search path itself as the lock.
		if (camid.startsWith("::") && !CMCAMIDHelper.isFixedCAMID(camid))
		{
			int object_id = CMCAMIDHelper.objectIdFromInternalCAMID(camid);
			if (object_id > 0)
			{
				String urlPath = null;
				boolean bObjectValid = false;
				try
				{
					CMStore store = CMExecutionContext.get().getStore();
					synchronized (CMLockManager.getLockHandler())
					{
						if (store.isObjectIDValid(object_id))
						{
							if (numSteps > 1)
								urlPath = store.getObjectSearchPath(object_id);
							bObjectValid = true;
						}
					}
				}
				catch(CMException ex) 	{}
				// These outcomes mirror analyzeURLID, except that failure locks the internal ":"
				// path with parent usage instead of the store, and store errors are not logged.
				if (numSteps > 1 && urlPath != null)
				{
					info.path = new CMStoreXPath(urlPath);
					info.path.append(path, 1);
				}
				else if (bObjectValid)
				{
					info.objectsToLock = new int[1];
					info.objectsToLock[0] = object_id;
					info.lockMode = 3;
				}
				else
				{
					info.path = CMCAMIDHelper.newInternalPath(":");
					info.lockManagerUsage = parentUsageFromUsage(info.lockManagerUsage);
				}
			}
			else
			{
				info.path = path;
			}
		}
		else if (!CMCAMIDHelper.isFixedCAMID(camid))
		{
			String norbeviaNSPath = CMCAMIDHelper.NorbeviaNSPathFromCAMID(camid);
			info.path = new CMStoreXPath(norbeviaNSPath, info.lockManagerUsage);
		}
		else
		{
			info.path = CMCAMIDHelper.newInternalPath(":", camid);
			info.path.setLockManagerUsageFlag(info.lockManagerUsage);
		}
	}

	/*
	 * Locks for external CAMID are:
	 *      The namespace folder if the CAMID contains no ':', or
	 *      the internal path for the CAMID, followed by the rest of the search path, otherwise.
	 */
	private void analyzeExternalCAMIDCoarse(ICMStorePath path, AnalyzedLockInfo info, String camid) throws CMStoreParseException
	{
		String namespaceID = CMCAMIDHelper.getNamespaceIDFromCAMID(camid);
		// The steps after the function step are appended to the CAMID's internal path. The usage
		// is left unchanged in that case.
		if (camid.indexOf(':') >= 0)		// Does camid contain a :, implying it's specific (not just the namespace or sub-folder)
		{
			info.path = CMCAMIDHelper.newInternalPath(namespaceID, camid);
			info.path.append(path, 1);
			info.ifNotExistLockPath = null;
		}
		else
		{
			info.path = CMCAMIDHelper.newInternalPath(namespaceID);
			info.lockManagerUsage = parentUsageFromUsage(info.lockManagerUsage);
		}
	}

	/*
	 * For an external CAMID, locking is deferred when the search targets the
	 * namespace or a namespace folder within fewer than three steps.
	 * Otherwise a proxy path is built from the CAMID and the following steps;
	 * a descendant step turns it into an alternate path with parent usage.
	 */
	private void analyzeExternalCAMIDDeferred(ICMStorePath path, AnalyzedLockInfo info, String camid) throws CMStoreParseException
	{
		int numSteps = path.size();
		String namespaceID = CMCAMIDHelper.getNamespaceIDFromCAMID(camid);
		// With fewer than three steps, a namespace or namespace-folder CAMID is only flagged as
		// deferred (mode 4).
		boolean bExternalSearch = (numSteps < 3)
									&& (   CMCAMIDHelper.isExtNamespace(camid) 			// is this the namespace folder
										|| CMCAMIDHelper.isExtNamespaceFolder(namespaceID, camid));
		if (!bExternalSearch)
		{
			int startIdx = 1, endIdx;
			info.lockMode = 5;
			if (camid.indexOf(':') == -1)
				info.path = CMCAMIDHelper.newInternalPath(namespaceID);
			else
				info.path = CMCAMIDHelper.newInternalPath(namespaceID, camid);
			// endIdx ends at the last step before the first descendant step. For steps [camid, a,
			// b, //c] it ends at 2 and the mode becomes alternate path (2); it stays 0 when step 1
			// is a descendant or the path has one step.
			endIdx = startIdx - 1;
			for (int i=startIdx; i<numSteps; i++)
			{
				CMStorePathStep nextStep = path.stepAt(i);
				if (nextStep != null && nextStep.isDescendant())
				{
					info.lockMode = 2;
					info.lockManagerUsage = parentUsageFromUsage(info.lockManagerUsage);
					break;
				}
				endIdx = i;
			}
			info.path.append(path, startIdx, endIdx);
			// The original path is set to the built proxy path, so outputStateXML reports that
			// path.
			info.path.setOriginalPath(info.path.toString());
			info.ifNotExistLockPath = null;
		}
		else
			info.lockMode = 4;
	}

	private void lockAccountAsLastResort(AnalyzedLockInfo info, CMExecutionContext execCtx)
	{
		// An account ID of 0, whether from a failed lookup or a real 0, locks the store. Otherwise
		// mode 3 is used only when no path was set; the "~~" branch keeps its path lock and also
		// carries the ID.
		int cmid = 0;
		try
		{
			cmid = execCtx.getCurrentUserAccountObjectID();
		}
		catch(CMException e)		{CMIndications.logException(e);}
		finally
		{
			if (cmid == 0)
				lockStoreAsLastResort(info);
			else if (info.path == null)
				info.lockMode = 3;
		}
		// Runs in every case, so even a store-locked info gets the ID array and the parent usage.
		info.objectsToLock = new int[]{cmid};
		info.lockManagerUsage = parentUsageFromUsage(info.lockManagerUsage);
	}
	private void lockStoreAsLastResort(AnalyzedLockInfo info)
	{
		// Sets the instance-wide flag, which the constructor checks after each path.
		bLockStore_ = true;
		info.lockMode = 1;
	}

	private boolean bLockStore_;
	/**
	 * Replaced only when the constructor's loop hits a store lock.
	 */
	private int netLockUsage_ = 0x10;
	/**
	 * Entries are kept in the order the analyses ran, and are read by getAnalysisInfo and
	 * outputStateXML.
	 */
	private ArrayList<AnalyzedLockInfo> infos_ = new ArrayList<AnalyzedLockInfo>();
	private static final int	CMID_ROOT = 0;
}
