package com.norbevia.cm.contentTasks.cleanupTask;

import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.RetentionRulesExecutor;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStorePathFactory;
import com.norbevia.cm.store.path.CMStoreXPath;

/**
 * Generates an object set by finding all objects under a provided container
 * search path to which the specified retention keep rule applies.
 */
public class RetentionKeepContentFilter implements IContentFilter {
	/**
	 * The retention rule
	 */
	private final RetentionContentObjectSelectionRule rule;

	/**
	 * Task context. Provides all contextual data and services used by a task
	 */
	private final ITaskContext taskContext;

	/**
	 * Constructor.
	 * 
	 * @param rule
	 *            the retention rule
	 * @param taskContext
	 *            the task context
	 */
	public RetentionKeepContentFilter(
			RetentionContentObjectSelectionRule rule, ITaskContext taskContext) {
		this.rule = rule;
		this.taskContext = taskContext;
	}

	/**
	 * Returns the retention rule.
	 * 
	 * @return the retention rule
	 */
	public RetentionContentObjectSelectionRule getRule() {
		return rule;
	}

	/**
	 * Generates an object set by finding all objects under a provided container
	 * search path to which the specified retention keep rule applies.
	 */
	public IContentObjectSet getObjects(String containerSearchPath)
			throws CMException {
		// A new executor is built per call, with a null third argument.
		RetentionRulesExecutor retentionRulesExecutor = new RetentionRulesExecutor(
				getStore(), new CMStorePathFactory(), null);
		IContentObjectSet set = new ContentObjectSet();
		CMStoreQueryResults queryResults = null;
		try {
			// Lock the search path before running the query
			CMStorePath storeSearchPath = new CMStoreXPath(containerSearchPath);
			getLockManager().requestLocks(storeSearchPath);
			queryResults = retentionRulesExecutor
					.getKeepRetentionRuleResults(getStore(),
							rule.getRetentionRule(), containerSearchPath);

			/* Add the content objects from the query results to the set */
			// A rule with no limit gives no results (null): it keeps everything.
			while (queryResults != null && queryResults.next()) {
				int objectID = queryResults.getObjectID();
				String storeID = getStore().getObjectStoreID(objectID);
				set.addObjectWithSearchPath(CMStoreXPath
						.encodeStoreIdToPathString(storeID));
			}
		} finally {
			// Results and locks are always released, also on failure.
			if (queryResults != null) {
				queryResults.release();
			}
			getLockManager().releaseLocks();
		}
		return set;
	}

	private CMStore getStore() {
		return taskContext.getStoreWithLockManager().getStore();
	}

	private ICMLockManager getLockManager() {
		return taskContext.getStoreWithLockManager().getLockManager();
	}	
}
