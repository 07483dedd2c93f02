package com.norbevia.cm.contentTasks.cleanupTask;

import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.request.delete;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.iRequestHandler;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStorePathFactory;
import com.norbevia.cm.store.path.CMStoreXPath;

/**
 * Generates an object set by finding all objects under a provided container
 * search path to which the specified retention rule applies.
 */
public class RetentionContentFilter implements IContentFilter {
	/**
	 * Factory with a list of helper methods for creating CMStorePath objects
	 * from a string representation of search paths.
	 */
	protected CMStorePathFactory pathFactory = new CMStorePathFactory();

	/**
	 * The retention rule
	 */
	private final RetentionContentObjectSelectionRule rule;

	/**
	 * Task context. Provides all contextual data and services used by a task
	 */
	private final ITaskContext taskContext;

	/**
	 * Content store request handler
	 */
	private iRequestHandler requestHandler;

	/**
	 * Constructor
	 * 
	 * @param rule
	 *            the retention rule
	 * @param taskContext
	 *            the task context
	 */
	public RetentionContentFilter(RetentionContentObjectSelectionRule rule,
			ITaskContext taskContext) {
		this.rule = rule;
		this.taskContext = taskContext;
	}

	private CMStore getStore() {
		return taskContext.getStoreWithLockManager().getStore();
	}

	private ICMLockManager getLockManager() {
		return taskContext.getStoreWithLockManager().getLockManager();
	}

	/**
	 * Returns the content object selection rule associated with this filter
	 * 
	 * @return the rule
	 */
	public RetentionContentObjectSelectionRule getRule() {
		return rule;
	}

	/**
	 * Created lazily on first use; synchronized so concurrent callers share one handler.
	 */
	synchronized iRequestHandler getRequestHandler() {
		if (requestHandler == null) {
			requestHandler = new delete(getStore());
		}
		return requestHandler;
	}

	/**
	 * Lets a subclass or test replace the handler before getObjects runs.
	 */
	protected void setRequestHandler(iRequestHandler handler) {
		requestHandler = handler;
	}

	/**
	 * Locks the container path, queries the objects the retention rule selects, and returns their
	 * store id paths.
	 */
	public IContentObjectSet getObjects(String containerSearchPath)
			throws CMException {
		IContentObjectSet set = new ContentObjectSet();
		CMStoreQueryResults queryResults = null;
		try {
			// Lock the search path before running the query
			CMStorePath storeSearchPath = pathFactory
					.createCMStoreXPath(containerSearchPath);
			// The lock is taken before the query so the result reflects a stable container.
			getLockManager().requestLocks(storeSearchPath);
			queryResults = getRequestHandler().getRetentionRuleResults(
					getStore(), rule.getRetentionRule(), containerSearchPath);

			/* Add the content objects from the query results to the set */
			// A rule with no limit gives no results (null): it keeps everything.
			while (queryResults != null && queryResults.next()) {
				int objectID = queryResults.getObjectID();
				String storeID = getStore().getObjectStoreID(objectID);
				// Each object id is mapped to its store id and then to a search path string for
				// the set.
				set.addObjectWithSearchPath(CMStoreXPath
						.encodeStoreIdToPathString(storeID));
			}
		} finally {
			// Results and locks are released even when the query or iteration throws; if path
			// creation fails, releaseLocks still runs with no lock requested.
			if (queryResults != null) {
				queryResults.release();
			}
			getLockManager().releaseLocks();
		}
		return set;
	}
}
