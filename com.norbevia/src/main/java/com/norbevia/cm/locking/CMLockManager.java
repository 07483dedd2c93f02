package com.norbevia.cm.locking;

import com.norbevia.cm.cache.entry.CacheEntry;
import com.norbevia.cm.cache.query.CacheEntryIterator;
import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.AddDef;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMRuntimeException;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePathPredicate;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStorePredicateElement;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.CMStoreXPathStep;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMIndentedPrintStream;
import com.norbevia.cm.util.CMPerfAlarm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * <p>
 * This is a top level component that performs all Content Manager locks for threads
 * who have an active CMContext, which is the case for all external Content Manager
 * synchronous requests.
 * </p>
 */
public final class CMLockManager implements ICMLockManager {

    /**
     * if true then do not acquire any locks.
     */
    private static boolean dbgDisableLocks_ = false;
    private static final String sDebugLMNoLocks_ = "CM.debugLMNoLocks";

    /**
     * This is a hook for controlling debugging information sent to standard output
     */
    private static boolean dbgDebugToConsole_ = false;
    private static final String sDebugConsole_ = "CM.debugPerfLM";

    /**
     * Method to see if console debugging is on or not.
     *
     * @return  dbgDebugToConsole_
     */
    public static boolean DebugToConsole() {
        return dbgDebugToConsole_;
    }

    /**
     * The set of predicate functions that do not follow the rules generally used to calculate locks, and also there is an index for the search.
     */
    private static Set<CMConstants.FunctionDef> lockOptimizedPredFuncs = new HashSet<CMConstants.FunctionDef>();
    static {
        lockOptimizedPredFuncs.add(CMConstants.FUNC_CONTAINSREFERENCES_DEF);
        lockOptimizedPredFuncs.add(CMConstants.FUNC_OWNEDBY_DEF);
    }

    /**
     * The singleton scheduler
     */
    private static CMLockManagerScheduler sched_ = CMLockManagerScheduler.getInstance();

    /**
     * The singleton lock handler
     */
    private static ILockHandler lockHandler_;

    /**
     *  Declaration of the /directory/namespace[@id=':'] lock needed for queries.
     */
    static CMStoreXPath NorbeviaNamespacePath_;

    /**
     * Defines the literal array of root-object needed to pass to underlying lock handler
     */
    static final int rootObject[] = {0};

    /**
     * An information logger
     */
    protected static CMLockManagerLog log_ = new CMLockManagerLog();

    // Debug switches read from the system properties
    static {
        // Only the presence of the property counts. Its value is ignored.
        Properties sysProps = System.getProperties();
        if (sysProps.containsKey(sDebugLMNoLocks_)) {
            dbgDisableLocks_ = true;
        } else {
            dbgDisableLocks_ = false;
        }

        if (sysProps.containsKey(sDebugConsole_)) {
            dbgDebugToConsole_ = true;
            System.out.println("CM.debugPerfLM specified on command line, will print out LM console debug stmts");
        } else {
            dbgDebugToConsole_ = false;
        }
    }

    /**
     * The singleton constructor, which is called at system startup.
     *
     * Passed a LockHandler class instance, which is the low level interface to the lockManager.
     *
     * @param lh the lock handler currently in use.
     *
     * @throws CMRuntimeException Passes up the exception from the lock initializer
     *
     * @see ICMLockManager
     * @see ILockHandler
     */
    public CMLockManager(AbstractLockHandler lh) {
        try {
            // The handler is static, so each construction replaces it for all instances and for
            // the static helpers.
            lockHandler_ = lh;
            lockHandler_.LMInitialize(CMIndicationGlobals.bLockManagerLogDebug);
            log_.Initialize();
        } catch (CMLockHandlerDenied e) {
            throw new CMRuntimeException(e);
        } catch (CMCacheException e) {
            CMException cmex = new CMException(e, "cmStoreUnexpected");
            cmex.setAddStackTrace(true);
            throw new CMRuntimeException(cmex);
        }
    }

    /**
     * Method to convert an integer lock type into a string.
     *
     * @param nType the integer value to convert.
     * @return String containing the name of the requested lock type.
     */
    public static String getLockTypeString(int nType)
    {
        switch (nType)
        {
        case -1:
            return "UNSET";
        case 0:
            return "SHARED";
        case 1:
            return "SHARED_DESCENDANT";
        case 2:
            return "SHARED_EXCLUSIVE_DESCENDANT";
        case 3:
            return "EXCLUSIVE";
        case 4:
            return "EXCLUSIVE_PARENT";
        case 5:
            return "HAVEBEENACQUIRED";
        case 6:
            return "CHILD_MUTEX";
        case 7:
            return "PARENT_CHILD_MUTEX";
        case 10:
            return "QUERY";
        case 11:
            return "ADD";
        case 12:
            return "ADDREPLACE";
        case 13:
            return "UPDATE";
        case 14:
            return "UPDATERENAME";
        case 15:
            return "DELETE";
        case 16:
            return "COPYSRC";
        case 17:
            return "COPYDEST";
        case 18:
            return "MOVESRC";
        case 19:
            return "MOVEDEST";
        case 20:
            return "SECURITYREF";
        case 21:
            return "VERIFY";
        case 22:
            return "QUERYATOMIC";
        default:
            return "UNKNOWN="+nType;
        }
    }

    /**
     * Method to convert an integer lock type into an indicator as to whether it is exclusive or not.
     *
     * @param lockType the integer value to convert.
     * @return boolean return true for exclusive, false otherwise.
     */
    public static boolean lockTypeIsExclusive(int lockType)
    {
    	// EXCLUSIVE or EXCLUSIVE_PARENT
    	if (lockType == 3 || lockType == 4) {
    		return true;
    	} else {
    		return false;
    	}
    }

    /**
     * Replaces each union path by its member paths, each given the union's usage flag. Without any
     * union the same list instance is returned.
     */
    private List<ICMStorePath> splitCompoundPaths(List<ICMStorePath> paths) {
		boolean hasCompound = false;
		for (ICMStorePath path : paths) {
			if (path.isUnion()) {
				hasCompound = true;
				break;
			}
		}

		if (hasCompound) {
			List<ICMStorePath> list = new ArrayList<ICMStorePath>();
			for (ICMStorePath path : paths) {
				if (path.isUnion()) {
					// The member paths take the union's usage so that they lock with the same
					// strength as the compound request.
					int usage = path.getLockManagerUsageFlag();
					List<ICMStorePath> temp = path.getUnion();
					for (ICMStorePath p : temp) {
						p.setLockManagerUsageFlag(usage);
					}
					list.addAll(temp);
				} else {
					list.add(path);
				}
			}
			paths = list;
		}

		return paths;
    }

    /**
     * This method returns current CMLockManagerContext on a thread if it exists, or creates one otherwise.
     *
     * @return CMLockManagerContext..
     * @throws CMException
     */
    private static CMLockManagerContext getContext() throws CMException {
        CMLockManagerContext ctx = CMLockManagerContext.getContext();
        if (ctx == null) {
            ctx = CMLockManagerContext.createContext();
        }
        return ctx;
    }

	/* (non-Javadoc)
	 * @see com.norbevia.cm.locking.ICMLockManager#requestLocks(java.util.List)
	 */
	@Override
	public void requestLocks(List<ICMStorePath> searchPaths) throws CMException {
        List<ICMStorePath> paths = this.splitCompoundPaths(searchPaths);
		CMLockManagerContext ctx = getContext();
        CMLockAnalysis analysis = new CMLockAnalysis(paths);
        AnalyzedLockInfo analysisInfo[] = analysis.getAnalysisInfo();
        ctx.setAnalysis(analysis);

        // Each denial that is not critical suspends the thread in the scheduler and then retries
        // the whole request. Critical denials escape the loop as an exception.
        boolean locksDenied = true;

        while (locksDenied) {
            ctx.lockAttempts_++;
            try {
                // When analysis decides the whole store must be locked, one root lock with the
                // combined usage replaces all the per-path locks.
                if (analysis.lockEntireStore()) {
                    ctx.setCoarseLocking(true);
                    requestLocksInsideMutex(ctx, rootObject, analysis.netLockUsage());
                } else {
                    requestLocksInsideMutex(ctx, analysisInfo);
                }

                locksDenied = false;
            }
            catch(CMLockHandlerDenied e) {
                handleLocksDenied(ctx, e);
            }
        }

        // Uses the caller's original list, not the split one. Union paths are marked as a whole,
        // and their parts only through the split list.
        setLocksHaveBeenObtained(searchPaths);
        // Cached ids are dropped once locks are held, so later reads go back to the store.
        clearCachedResults(analysisInfo);

        if (CMLockManagerLog.bLockManagerLogging_) {
            log_.logAcquire(searchPaths);
        }
    }

    private void setLocksHaveBeenObtained(List<ICMStorePath> searchPaths) {
        for (ICMStorePath path : searchPaths) {
            path.setLocksHaveBeenObtained();
        }
    }

    /**
     * Entries that are null, or that have no path or no cached results, are skipped.
     */
    private void clearCachedResults(AnalyzedLockInfo[] analysisInfos) {
        for (AnalyzedLockInfo info : analysisInfos) {
            if (info != null && info.path != null && info.path.getCacheResults() != null) {
                if (AdvancedSettings.CAMSEARCHDEFERREDLOCKING) {
                    //keep the empty results of query paths, clear everything else
                    if (info.lockManagerUsage != 10 || info.path.getCacheResults().length > 0) {
                        info.path.setCacheResults(null);
                    }
                } else {
                    info.path.setCacheResults(null);
                }
            }
        }
    }

    /**
     * Implements the base interface level for ICMLockManager.requestLocks.  It wraps the passed in path in
     * a list, and calls the lower level locker.
     *
     * @param path the path to lock
     *
     * @see ICMLockManager
     * */
    @Override
    public void requestLocks(ICMStorePath path) throws CMException {
        ArrayList<ICMStorePath> paths = new ArrayList<ICMStorePath>();
        paths.add(path);
        requestLocks(paths);
    }

    /**
     * Returns the xpath to the norbevia namespace, needed for query searches.
     *
     * @return the norbevia namespace lock expression
     */
    public static CMStoreXPath getNorbeviaNSPath() {
        // Created lazily without synchronization, so concurrent first calls may each build one. A
        // parse failure is printed and null is returned, and the next call tries again.
        if (NorbeviaNamespacePath_ == null) {
            try {
                NorbeviaNamespacePath_ = new CMStoreXPath("/directory/namespace[@id=':']");
            }
            catch(Throwable e) {
                System.out.println (e);
                e.printStackTrace ();
            }
        }
        return NorbeviaNamespacePath_;
    }

    /**
     * This method attempts to acquire any lock if queries for locks returned empty resultsets.
     *
     * It iterates back toward the root of the search-path, returning the first non-empty result,
     * otherwise it locks the root entry and returns null.
     *
     * @param path the search path that failed.
     * @param usage the lock usage of the search path
     * @param alternatePath the path to try first, or null to start from the parent of the search path
     */
    private CMCacheQueryInstance lockOfLastResort(ICMStorePath path, int usage, ICMStorePath alternatePath)
        throws CMLockHandlerDenied, CMException {
        CMLockManagerContext ctx = CMLockManagerContext.getContext();
        CMCacheQueryInstance results = null;
        // Ancestors are locked with the parent-equivalent usage of the original request, not with
        // the original usage itself.
        int alternateUsage = CMLockAnalysis.parentUsageFromUsage(usage);

        // With no alternate path, the search starts at the parent. A single-step path goes
        // straight to the root lock.
        if (alternatePath == null && path != null && path.size() > 1) {
            alternatePath = path.removeStep(-1);
        }

        // Walks toward the root one step at a time. The first ancestor with a non-empty result is
        // returned still acquired, and the caller must release it.
        while (alternatePath != null && alternatePath.size() > 0) {
            results = lockHandler_.acquireLocks(ctx, alternatePath, LockHandlerTypeFromPathUsage(alternateUsage), lockHandler_.getCurrentHandle());
            if (results != null && results.count() > 0) {
                return results;
            }
            // Empty results are released before the next step, so each query instance is freed.
            if (results != null) {
                    results.release();
            }
            alternatePath = alternatePath.removeStep(-1);
        }

        // Nothing on the path resolved to an object, so the whole store is locked through the root
        // id and the context is marked coarse.
        ctx.setCoarseLocking(true);
        lockHandler_.acquireLocks(ctx, rootObject, LockHandlerTypeFromPathUsage(alternateUsage), lockHandler_.getCurrentHandle());
        return null;
    }

    private void lockNothing(ICMStorePath searchPath) {
        int[] iaEmpty = new int[0];
        searchPath.setCacheResults(iaEmpty);

        if (CMLockManagerLog.bLockManagerLogging_) {
            log_.logDebug("!!! Empty query result. lockNothing:" + searchPath);
        }
    }

	/**
     * Main logic to loop through the locking, handling denials, and timeouts.
     *
     * @param object_ids the ids of the objects to lock
     * @param usage the usage of the lock
     *
     * @see ICMLockManager
     * @see ILockHandler
     */
	@Override
	public void requestLocksToObjects(int[] object_ids, int usage) throws CMException {
        if (CMIndicationGlobals.bLockManagerLogEnabled) {
            // The buffer is presized at about 12 characters per id. For example, 3 ids start at 36
            // characters.
            StringBuffer objs = new StringBuffer(object_ids.length * 12);
            objs.append("{");
            for (int i=0; i<object_ids.length;i++) {
                if (i>0) {
                    objs.append(" ");
                }
                objs.append((Integer.toString(object_ids[i])));
            }
            objs.append("}");

            this.logLockMsg(objs.toString(), usage);
        }

		CMLockManagerContext ctx = getContext();

		boolean locksDenied = true;
		while (locksDenied) {
			ctx.lockAttempts_++;
			try {
			    requestLocksInsideMutex(ctx, object_ids, usage);
				locksDenied = false;
            }
			catch(CMLockHandlerDenied e) {
				handleLocksDenied(ctx, e);
            }
        }
    }

    /**
     * Requests locks for the specified Cache Entries
     *
     * @param ids Collection of cache entries
     * @param usage The lock usage constant
     *
     * @see CMConstants
     */
	@Override
	public void requestLocks(Collection<InternalStoreId> ids, int usage) throws CMException {
        if (CMIndicationGlobals.bLockManagerLogEnabled) {
            StringBuffer buf = new StringBuffer(ids.size() * 34);
            buf.append("{");

            for (InternalStoreId id : ids) {
                buf.append(id.stringValue());
                buf.append(" ");
            }
            // Removes the trailing space. For an empty collection this removes the opening brace,
            // and the message becomes "}".
            buf.deleteCharAt(buf.length() - 1);
            buf.append("}");
            this.logLockMsg(buf.toString(), usage);
        }

		CMLockManagerContext ctx = getContext();
		boolean locksDenied = true;

		while (locksDenied) {
			ctx.lockAttempts_++;
			try {
			    requestLocksInsideMutex(ctx, CacheEntryIterator.create(ids), usage);
			    locksDenied = false;
            } catch (CMLockHandlerDenied e) {
                handleLocksDenied(ctx, e);
            }
        }
    }

    /**
     * Locks the root object with the given usage.
     *
     * @param usage the usage of the lock
     */
	@Override
	public void requestLockToRoot(int usage) throws CMException {
        requestLocksToObjects(rootObject, usage);
    }

    /**
     * Method to request a namespace lock.
     *
     * @param namespaceID the 'local' namespace ID.
     * @param lockUsage the intended usage for the lock
     *
     * @see CMConstants
     */
	@Override
	public void requestLockToNamespace(String namespaceID, int lockUsage)
            throws CMStoreParseException, CMException {
        StringBuffer sb = new StringBuffer(60);
        sb.append("/directory/namespace[@id=");
        // The id is quoted before it is inserted, so its characters are not read as path syntax.
        sb.append(CMStoreXPath.attributeQuoteString(namespaceID));
        sb.append("]");

        CMStoreXPath namespacePath = new CMStoreXPath(sb.toString());
        // The namespace is locked with the parent-equivalent usage, not with the caller's usage as
        // given.
        lockUsage = CMLockAnalysis.parentUsageFromUsage(lockUsage);
        namespacePath.setLockManagerUsageFlag(lockUsage);
        requestLocks(namespacePath);
    }

    /**
     * cleans up (release) all locks from a thread
     *
     */
	@Override
	public void releaseLocks() throws CMException {
        if (CMIndicationGlobals.bLockManagerLogEnabled) {
            CMIndications.CMTrace("cmLockManagerLockRelease");
        }

        CMLockManagerContext ctx = null;
        ctx = CMLockManagerContext.getContext();
        // Internal requests can pin their locks. While disabled, this call leaves everything held.
        if (ctx == null || ctx.getDisableRelease()) {
            return;
        }

        if (CMLockManagerLog.bLockManagerLogging_) {
            log_.logRelease();
        }

        ctx.release();
    }

    /**
     * responds to inquiries as to if a thread has any locks?
     *
     * @return TRUE if acquired locks, FALSE = otherwise
     */
	@Override
	public boolean hasLocks() {
        final CMLockManagerContext ctx = CMLockManagerContext.getContext();
        return ctx != null && ctx.hasAcquiredLocks();
    }

    /**
     * Certain operations use a higher level lock to obtain internal
     * information, and this lock should not be released by releaseLocks().
     *
     * @param bDisable - true if locks should be kept when releaseLocks() is called,
     *                   false if locks should be released.
     */
	@Override
	public void setDisableReleaseForInternalRequest(boolean bDisable) throws CMException {
        CMLockManagerContext ctx = null;
        ctx = CMLockManagerContext.getContext();
        if (ctx != null) {
            ctx.setDisableRelease(bDisable);
        }
    }

    /**
     * Determines if the current thread has locks that are exclusive, this
     * is to prevent a query paging from occurring while holding exclusive locks
     *
     * @return boolean indicating if current thread has exclusive locks
     */
    @Override
    public boolean currentThreadHasExclusiveLocks() {
        boolean hasExclusiveLocks = false;
        CMLockManagerContext ctx = null;
        ctx = CMLockManagerContext.getContext();
        if (ctx != null) {
            hasExclusiveLocks = ctx.hasExclusiveLocks();
        }

        return hasExclusiveLocks;
    }

    /**
     * Returns the lock handler instance's handle.
     *
     * @return The instance's handle.
     * @throws CMException when thread isn't in CM context
     */
    protected static int getCurrentLockHandlerHandle() throws CMException {
        return getContext().getHandle();
    }

    /**
     * This method is called to handle lock denials at the highest possible level (where context is available).
     *
     * If the denial is not critical the thread is suspended by the scheduler,
     * otherwise the denial is rethrown and the caller must handle it.
     *
     * @param e the CMLockHandlerDenied instance to handle.
     *
     * @see CMConstants
     */
	@Override
	public void handleLocksDenied(CMLockHandlerDenied e) throws CMException {
        CMLockManagerContext ctx = CMLockManagerContext.getContext();
        handleLocksDenied(ctx, e);
    }

    /**
     * The denied object is recorded on the context before suspending, so it is available while the
     * thread waits.
     */
    private void handleLocksDenied(CMLockManagerContext ctx, CMLockHandlerDenied e)
        throws CMException {
        //Save off the denied lock
        ctx.setDeniedObject(e.getObject());

        if (!e.isCritical()) {
            if (CMIndicationGlobals.bLockManagerLogEnabled) {
                CMIndications.CMTrace("cmLocksDenied", new CMException.Parm("Path",e.getObject()));
            }
            // Returns after the wait so that the caller's loop retries the acquire.
            sched_.suspendCurrentThread(ctx);
        } else {
            throw e;
        }
    }

    /**
     * Converts the CM lock usage to the lock handler equivalent.
     *
     * @param usage - see CMConstants, the search types
     * @return an int, which equates to one of SHARED, SHARED_DESCENDANT, EXCLUSIVE, EXCLUSIVE_PARENT
     */
    public static int LockHandlerTypeFromPathUsage(int usage) {
        switch (usage) {
            case 22: // QUERYATOMIC
            case 10: // QUERY
            case 20: // SECURITYREF
                return 0;

            case 12: // ADDREPLACE
            case 11: // ADD
            case 13: // UPDATE
            case 17: // COPYDEST
            case 19: // MOVEDEST
                return 3;

            case 14: // UPDATERENAME
            case 15: // DELETE
            case 18: // MOVESRC
                return (4);

            case 16: // COPYSRC
                return 1;

            default:
                throw new IllegalStateException("Invalid Lock Manager lock usage specified: " + usage);
        }
    }

    /**
     * Gives a descriptive name only. Unlike LockHandlerTypeFromPathUsage, ADD and ADDREPLACE are
     * reported here as child mutex, and an unknown usage returns "unknown" instead of throwing.
     */
    public static String LockHandlerTypeStringFromPathUsage(int usage) {
        switch (usage) {
            case 22: // QUERYATOMIC
            case 10: // QUERY
            case 20: // SECURITYREF
                return "shared";

            case 13: // UPDATE
            case 17: // COPYDEST
            case 19: // MOVEDEST
                return "exclusive";

            case 12: // ADDREPLACE
            case 11: // ADD
                return "shared-child-mutex";

            case 15: // DELETE
            case 14: // UPDATERENAME
            case 18: // MOVESRC
                return "shared-parent-child-mutex";

            case 16: // COPYSRC
                return "shared-descendant";

            default:
                return "unknown";
        }
    }

    /**
     * Paths already marked as obtained report HAVEBEENACQUIRED (5) whatever their usage flag.
     */
    public static int LockHandlerTypeFromSearchPath(ICMStorePath path) {
        if (path.getLocksHaveBeenObtained()) {
            return 5; // HAVEBEENACQUIRED
        }
        return  LockHandlerTypeFromPathUsage(path.getLockManagerUsageFlag());
    }

    /**
     * Log a lock message associated with a single Object ID with a specific lock usage code.
     *
     * @param path the string containing the object or path
     * @param usage the usage code
     *
     * @see CMConstants
     */
    private void logLockMsg(String path, int usage) {
        if (!CMIndicationGlobals.bLockManagerLogEnabled) {
            return;
        }

        // Checked only when logging is on. An unset (-1) usage fails only in that case.
        if (usage < 0) {
            throw new IllegalStateException("Lock Manager lock usage not set on searchPath " + path);
        }

        CMException.Parm pathParam = new CMException.Parm("Path", path);
        switch (usage) {
            case 10:
                CMIndications.CMTrace("cmLockManagerLockQuery",pathParam);
                break;
            case 11:
                CMIndications.CMTrace("cmLockManagerLockAdd",pathParam);
                break;
            case 12:
                CMIndications.CMTrace("cmLockManagerLockAddReplace",pathParam);
                break;
            case 13:
                CMIndications.CMTrace("cmLockManagerLockUpdate",pathParam);
                break;
            case 14:
                CMIndications.CMTrace("cmLockManagerLockUpdateRename",pathParam);
                break;
            case 15:
                CMIndications.CMTrace("cmLockManagerLockDelete",pathParam);
                break;
            case 16:
                CMIndications.CMTrace("cmLockManagerLockCopySrc",pathParam);
                break;
            case 17:
                CMIndications.CMTrace("cmLockManagerLockCopyDest",pathParam);
                break;
            case 18:
                CMIndications.CMTrace("cmLockManagerLockMoveSrc",pathParam);
                break;
            // MOVEDEST (19) is traced with the COPYDEST message id.
            case 19:
                CMIndications.CMTrace("cmLockManagerLockCopyDest",pathParam);
                break;
            case 20:
                CMIndications.CMTrace("cmLockManagerLockSecurityRef",pathParam);
                break;
        }
    }

    /**
     * Non-deferred locking routine for locking CM entries
     *
     * @param ctx
     * @param object_ids
     * @param usage
     * @throws CMLockHandlerDenied
     * @throws CMException
     */
    private void requestLocksInsideMutex(CMLockManagerContext ctx, int[] object_ids, int usage)
            throws CMLockHandlerDenied, CMException {
        if (dbgDisableLocks_) {
            return;
        }

        long nOpStart = CMPerfAlarm.getSystemTicks();

        try {
            // All acquisitions serialize on the handler instance. The protected mutex is released
            // only after acquisition succeeds.
            synchronized (lockHandler_) {
                lockHandler_.acquireLocks(ctx, object_ids, LockHandlerTypeFromPathUsage(usage), lockHandler_.getCurrentHandle());
                lockHandler_.LMFinishedProtectedMutex(ctx.getHandle());
            }
        } catch(Throwable e) {
            handleExceptionInAcquire(e, usage);
        } finally {
            if (AdvancedSettings.CMLOCKMANAGER_PERFALARM_THRESHOLD > 0) {
                CMPerfAlarm.alarmTicksNow1Arg(nOpStart, AdvancedSettings.CMLOCKMANAGER_PERFALARM_THRESHOLD,
                            "CMLockManager", "requestLocksInsideMutex", "int[]");
            }
        }
    }

    /**
     * Non-deferred locking request for cache entries
     *
     * @param ctx
     * @param entries
     * @param usage
     * @throws CMLockHandlerDenied
     * @throws CMException
     */
    private void requestLocksInsideMutex(CMLockManagerContext ctx,
                                         Iterable<CacheEntry> entries,
                                         int usage) throws CMLockHandlerDenied, CMException {
        if (dbgDisableLocks_) {
            return;
        }
        
        long nOpStart = CMPerfAlarm.getSystemTicks(); 

        try {
            synchronized (lockHandler_) {
                lockHandler_.acquireLocks(ctx, entries, LockHandlerTypeFromPathUsage(usage), lockHandler_.getCurrentHandle());
                lockHandler_.LMFinishedProtectedMutex(ctx.getHandle());
            }
        } catch (Throwable e) {
            handleExceptionInAcquire(e, usage);
        }
        finally {
            if (AdvancedSettings.CMLOCKMANAGER_PERFALARM_THRESHOLD > 0) {
                CMPerfAlarm.alarmTicksNow1Arg(nOpStart, AdvancedSettings.CMLOCKMANAGER_PERFALARM_THRESHOLD,
                            "CMLockManager", "requestLocksInsideMutex", "Iterable<CacheEntry>");
            }
        }
    }
    
    private void requestLocksInsideMutex(CMLockManagerContext ctx,
                                         AnalyzedLockInfo info,
                                         boolean bReleaseLHMutex) throws CMLockHandlerDenied, CMException {

        ICMStorePath searchPath = info.path;
        int usage = info.lockManagerUsage;
        ICMStorePath ifNotExistLockPath = info.ifNotExistLockPath;

        if (searchPath == null)
            return;

        // Even with locking disabled, the path is marked as obtained so that later checks still
        // treat it as locked.
        if (dbgDisableLocks_) {
            searchPath.setLocksHaveBeenObtained();
            return;
        }

        long nOpStart = CMPerfAlarm.getSystemTicks();
        int lockType = CMLockManager.LockHandlerTypeFromPathUsage(usage);
        CMCacheQueryInstance results = null;

        try {
            synchronized (lockHandler_) {
                results = lockHandler_.acquireLocks(ctx, searchPath, lockType, lockHandler_.getCurrentHandle());
                // session paths ("~~") with a shared lock count as locked even when empty
                boolean bSessionKludge =  searchPath.getOriginalPath() != null &&
                        searchPath.getOriginalPath().startsWith("~~") && lockType == 0;
                // A null result always counts as nothing locked. An empty result counts as nothing
                // locked unless it is the shared session path case.
                boolean bNoLocksFound = results == null || (results.count() == 0 && !bSessionKludge);

                if (bNoLocksFound) {
                    if (results != null) {
                        results.release();
                        results = null;
                    }
                    // With deferred search locking, an empty result is recorded on the path as an
                    // empty id array and no lock is taken. Otherwise locking falls back to an
                    // ancestor, or to the root.
                    if (AdvancedSettings.CAMSEARCHDEFERREDLOCKING) {
                        lockNothing(searchPath);
                    } else {
                        // Any results returned here are released in the finally block. Only the
                        // locks stay held, not the query instance.
                        results = lockOfLastResort(searchPath, usage, ifNotExistLockPath);
                    }
                } else if (results != null) {
                    // The ids are copied onto the path before results are released in finally.
                    // Later callers read the cached ids, not the query instance.
                    searchPath.setCacheResults(results.resultObjects());
                }
                // False when called from the array overload, which keeps the mutex for all its
                // paths and releases it once at the end.
                if (bReleaseLHMutex) {
                    lockHandler_.LMFinishedProtectedMutex(lockHandler_.getCurrentHandle());
                }
            }
        } catch(Throwable e) {
            handleExceptionInAcquire(e, usage);
        }
        finally {
            if(results != null) {
                results.release();
            }
            if (AdvancedSettings.CMLOCKMANAGER_PERFALARM_THRESHOLD > 0) {
                CMPerfAlarm.alarmTicksNow1Arg(nOpStart, AdvancedSettings.CMLOCKMANAGER_PERFALARM_THRESHOLD,
                            "CMLockManager", "requestLocksInsideMutex", searchPath);
            }
        }
    }

    private void requestLocksInsideMutex(CMLockManagerContext ctx,
                                         AnalyzedLockInfo[] searchPaths) throws CMLockHandlerDenied, CMException {
            
        // Starts as QUERY, so a throw before the first non-null entry is handled as if only shared
        // locks were requested.
        int usage = 10; // QUERY
		boolean bHasExclusiveLocks = false;

        long nOpStart = CMPerfAlarm.getSystemTicks();
        
        try {
            synchronized (lockHandler_) {
                for (int i=0; i<searchPaths.length; i++) {
                    AnalyzedLockInfo pathInfo = searchPaths[i];
                    if (pathInfo == null) {
                        continue;
                    }
                    usage = pathInfo.lockManagerUsage;
                    // Mode 3 locks the precomputed object ids and ignores the path. Mode 4
                    // requests nothing for this entry. Any other mode locks through the search
                    // path.
                    if (pathInfo.lockMode == 3) {
                        // lock the analysed object ids
                        if (pathInfo.objectsToLock != null) {
                            lockHandler_.acquireLocks(ctx, pathInfo.objectsToLock, LockHandlerTypeFromPathUsage(usage), lockHandler_.getCurrentHandle());
                        }
                    } else if (pathInfo.lockMode == 4) {
                        // skip
                    } else {
                        ICMStorePath searchPath = pathInfo.path;
                        if (searchPath != null) {
                            int lockType = LockHandlerTypeFromPathUsage(usage);
                            // Anything other than SHARED or SHARED_DESCENDANT counts as exclusive.
                            // On a denial this decides whether the handle's locks are cleared
                            // before rethrowing.
                            bHasExclusiveLocks |=
                                    (lockType != 0 && lockType != 1);
                            // The mutex is passed as false because this loop releases it once,
                            // after every path has been handled.
                            requestLocksInsideMutex(ctx, pathInfo, /*bReleaseLHMutex*/false);
                        }
                    }
                }

                // Reached only when every entry was processed without a throw. On a failure the
                // mutex release is left to handleExceptionInAcquire and the handler.
                lockHandler_.LMFinishedProtectedMutex(lockHandler_.getCurrentHandle());
            }
        } catch(Throwable e) {
            handleExceptionInAcquire(e, bHasExclusiveLocks);
        }
        finally {
            if (AdvancedSettings.CMLOCKMANAGER_PERFALARM_THRESHOLD > 0) {
                CMPerfAlarm.alarmTicksNowArgs(nOpStart, AdvancedSettings.CMLOCKMANAGER_PERFALARM_THRESHOLD,
                                                    "CMLockManager", "requestLocksInsideMutex", searchPaths);
            }
        }
    }

    /**
     * This method ensures that locks are properly cleared out of the handler in case of any fatal
     * exceptions occurring during locking, before the exception is rethrown.
     *
     * @param e the inbound exception
     * @throws CMLockHandlerDenied
     * @throws CMException
     */
    private void handleExceptionInAcquire(Throwable e, int usage) throws CMLockHandlerDenied, CMException {
        // QUERY and VERIFY keep their locks on a non-critical denial
        handleExceptionInAcquire(e, (usage != 10 && usage != 21));
    }

    /**
     * Critical denials always drop every lock on the handle. Denials that are not critical drop
     * them only when bReleaseLocks is set. Any other failure always clears locks before it is
     * rethrown.
     */
    private void handleExceptionInAcquire(Throwable e, boolean bReleaseLocks) throws CMLockHandlerDenied, CMException {
        if (e instanceof CMLockHandlerDenied) {
            if (((CMLockHandlerDenied)e).isCritical() || bReleaseLocks) {
                clearLocksFromHandle();
            }
            throw (CMLockHandlerDenied)e;
        }

        if (e instanceof CMException) {
            clearLocksFromHandle();
            throw (CMException)e;
        }

        clearLocksFromHandle();
        // Throwables that are not CM exceptions are wrapped as cmStoreUnexpected, after the locks
        // are cleared.
        throw new CMException(e, "cmStoreUnexpected");
    }

    private void clearLocksFromHandle() throws CMException {
        if (CMIndicationGlobals.bLockManagerLogEnabled) {
            CMIndications.CMTrace("cmLockManagerLockRelease");
        }

        CMLockManagerContext ctx = null;
        ctx = CMLockManagerContext.getContext();
        // Without a context on the thread there is no handle, so there is nothing to clear.
        if (ctx == null) {
            return;
        }

        int lockHandle = ctx.getHandle();
        try {
            lockHandler_.LMReleaseAllLocks(lockHandle);
        } catch (Exception e) {
            throw new CMException(e, "cmStoreUnexpected");
        }
    }

	/**
	 * Retrieves a string describing the current state of the lock manager.
	 * @return	String representation of the current state of the lock manager. 
	 */
	public static String getState() {
		return CMLockManagerScheduler.state();
	}

    public static StringBuffer toPerfConsole(StringBuffer sb) {
        CMLockManagerScheduler.toPerfConsole(sb);
        return sb;
    }

	/**
	 * Creates the lock manager portion of the CM state file
	 *
	 * @param out the stream to print the result to
	 */
	public static void outputStateXML(CMIndentedPrintStream out) {
		out.println("<lockManager>");
		out.indent();

		out.println("<contexts>");
		out.indent();

		Iterator<CMLockManagerContext> iter = CMLockManagerContext.getContextIterator();
		while (iter.hasNext()) {
			iter.next().outputStateXML(out);
		}

		out.unindent();
		out.println("</contexts>");

		out.unindent();
		out.println("</lockManager>");

		out.flush();
	}

    /**
     * <p>
     * Returns properties of a list of CM objects, read inside the lock handler's mutex.
     * </p>
     * @param objectIds the ids of the requested objects.
     * @param properties the codes of the properties of the objects to return.
     * @return the requested properties of the objects.  Each object is represented by an Object array.
     * */
    public static Object[] getObjectsCachedPropertiesInsideLockMutex(int[] objectIds, int[] properties) {
        // One slot per id. Slots for invalid, deleted or -1 ids stay null.
        Object[] returnArray = new Object[objectIds.length];
        try {
            CMStore store = CMExecutionContext.get().getStore();
            synchronized(lockHandler_) {
                for (int i = 0; i < objectIds.length; ++i) {
                    returnArray[i] = getObjectCachedProperties(store, objectIds[i], properties);
                }
            }
            return returnArray;
        }
        catch (CMException ex) {
            // A failure to get the store returns null for the whole call, not an array of nulls.
            return null;
        }
	}

    /**
     * <p>
     * Returns properties of a single object, read inside the lock handler's mutex.
     * </p>
     * @param objectID id of the requested object
     * @param properties the codes of the properties of the object to return.
     * @return the requested properties of the object , represented by an Object array.
     * */
    public static Object[] getObjectCachedPropertiesInsideLockMutex(int objectID, int[] properties) {
		Object[] returnArray = null;
        
         try {
            CMStore store = CMExecutionContext.get().getStore();
            synchronized(lockHandler_) {
                returnArray = getObjectCachedProperties(store, objectID, properties);
            }
        }
        catch (CMException e) {
            // do nothing
        }
        return returnArray;
    }

    /**
     * Returns null for id -1, an invalid id or a deleted object. Unknown property codes leave
     * their slot null. A store failure part way through returns the partly filled array.
     */
    private static Object[] getObjectCachedProperties(CMStore store, int objectID, int[] properties) {
        Object[] returnArray = null;

        if (objectID == -1) {
            return null;
        }

        try {

            if (!store.isObjectIDValid(objectID)) {
                return returnArray;
            }

            CMObjectClass cls = store.getObjectClass(objectID);

            if (cls == CMObjectClass._DELETEDOBJECT) {
                return null;
            }

            returnArray = new Object[properties.length];

            // property codes: 1 search path, 2 store id, 3 security reference, 4 class
            for (int i = 0; i < properties.length; ++i) {
                if (properties[i] == 4) {
                    returnArray[i] = cls;
                    continue;
                }
                if (properties[i] == 1) {
                    returnArray[i] = store.getObjectSearchPath(objectID);
                    continue;
                }
                if (properties[i] == 2) {
                    returnArray[i] = store.getObjectStoreID(objectID);
                    continue;
                }
                if (properties[i] == 3) {
                    returnArray[i] = store.getObjectSecurityReference(objectID);
                    continue;
                }
            }

            return returnArray;

        }
        catch (CMException e) {
            // do nothing
        }

        return returnArray;

    }
	
	/**
	 * True only for a non-union path whose first step carries one function predicate, or a class
	 * predicate plus two predicates with a function. That function must be an indexed one such as
	 * containsReferences or ownedBy.
	 */
	public static boolean shouldLockObjectIDs(ICMStorePath path) throws CMException {
	    boolean bRet = false;
		
	    if (path == null || path.size() == 0) {
	        return bRet;
		}

		if (path.isUnion()) {
			//skip objectID retrieval
		    return bRet;
		}
			
		CMStorePathStep firstStep = path.stepAt(0);
		List<CMStorePredicateElement> predicates = firstStep == null ? null : firstStep.Predicates;

		if (predicates == null) {
			//skip getObjectIDs
			return bRet;
		}

		CMStorePathPredicateFunction predFunc = null;
		
		if (predicates.size() == 1) {
			CMStorePathPredicate firstPredicate = (CMStorePathPredicate) predicates.get(0);
			List<CMStorePredicateElement> predicateExpressions = firstPredicate.PredicateExpressions;

			if (predicateExpressions != null && predicateExpressions.size() == 1) {
				CMStorePredicateElement firstPredicateExpress = predicateExpressions.get(0);
				if (firstPredicateExpress instanceof CMStorePathPredicateFunction) {
					predFunc = (CMStorePathPredicateFunction) firstPredicateExpress;
				}
			}
		} else if (predicates.size() == 2) {
			if (firstStep instanceof CMStoreXPathStep) {
				
				CMStoreXPathStep firstXPathStep = (CMStoreXPathStep)firstStep;

				if (firstXPathStep.classpredicate_ != null) {
					// When both predicates are functions, the second one decides.
					for (int predicateIdx = 0; predicateIdx < 2; predicateIdx++) {
						CMStorePathPredicate aPredicate = (CMStorePathPredicate) predicates.get(predicateIdx);
						List<CMStorePredicateElement> predicateExpressions = aPredicate.PredicateExpressions;

						if (predicateExpressions != null && predicateExpressions.size() == 1) {
							CMStorePredicateElement firstPredicateExpress = predicateExpressions.get(0);
							if (firstPredicateExpress instanceof CMStorePathPredicateFunction) {
								predFunc = (CMStorePathPredicateFunction) firstPredicateExpress;
							}
						}
					}
				}
			}
		}

		// Only these functions have an index, so their result ids can be locked directly.
		if (predFunc != null && lockOptimizedPredFuncs.contains(predFunc.function_)) {
			//filter on id
			bRet = true;
		}

		return bRet;
	}

    public static ILockHandler getLockHandler() {
        // Fails fast when no lock handler has been set up, either by the constructor or by
        // setLockHandler.
        if (lockHandler_ == null) {
            throw new IllegalStateException("CMLockManager has not been initialized");
        }
        return lockHandler_;
    }

    //test hook
    public static void setLockHandler(ILockHandler mockLockHandler) {
        lockHandler_ = mockLockHandler;
    }


	@Override
	public int optimizeLockUsage(int lockUsage, AddDef addDef) {
		int adjustedLockUsage = lockUsage;

		// A rename takes precedence over the other cases. If no properties are given, -1 means no
		// lock is needed. If the changes touch no cached property or retention rule, a shared
		// QUERY lock is enough.
		if (lockUsage == 13) { // UPDATE
			if (addDef.hasName()) {
				adjustedLockUsage = 14; // UPDATERENAME
			} else if (addDef.size() == 0) {
				//no properties specified (user just wants to read the object)
				//do not need any lock
				adjustedLockUsage = -1;
			} else if (!addDef.isUpdatingCacheProperty() && !addDef.isUpdatingRetentionRules()) {
				//updated properties are not part of any cached properties and
				//are not part of retention rules. Therefore, a fully-shared lock
				//is sufficient
				adjustedLockUsage = 10; // QUERY
			}
		}
		else if (lockUsage == 11 // ADD
		    && AdvancedSettings.ENABLE_CONCURRENT_ADD && permitConcurrentAdd(addDef)) {
		    adjustedLockUsage = 10; // QUERY
		}

		return adjustedLockUsage;
	}

	private boolean permitConcurrentAdd(AddDef addDef) {
		CMObjectClass objectClass = addDef.objectClass;
		// A named object could collide with a sibling of the same name, which is why only unnamed
		// outputs qualify.
		return CMObjectClass.OUTPUT.equals(objectClass) && !addDef.hasName();
	}
}
