/*
 * Base class for filters that turn a container search path plus a selection rule into a set of
 * matching objects. getObjects appends the rule's predicate to the location that a subclass works
 * out. createObjectSet then runs one store query under locks and collects one string per result.
 * The store, the lock manager and the security permissions all come from the shared task context.
 */
package com.norbevia.cm.contentTasks.cleanupTask;

import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMString;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStorePathFactory;
import com.norbevia.cm.store.path.CMStoreXPath;

public abstract class ContentFilter implements IContentFilter {
	protected CMStorePathFactory pathFactory = new CMStorePathFactory();
	private final ContentObjectSelectionRule rule_;
	private ITaskContext taskContext;
	/**
	 * When true, results are store IDs encoded as path strings. When false, they are plain search
	 * paths.
	 */
	private boolean useStoreIDInSearchPath;
	
	public ContentFilter(ContentObjectSelectionRule rule, ITaskContext taskContext, boolean useStoreIDInSearchPath) {
		rule_ = rule;
		this.taskContext = taskContext;
		this.useStoreIDInSearchPath = useStoreIDInSearchPath;
	}
	
	private CMStore getStore(){
		return taskContext.getStoreWithLockManager().getStore();
	}
	
	private ICMLockManager getLockManager(){
		return taskContext.getStoreWithLockManager().getLockManager();
	}
	
	private ITaskContext getTaskContext(){
		return taskContext;
	}
	
	public ContentObjectSelectionRule getRule(){
		return rule_;
	}
	public IContentObjectSet getObjects(String containerSearchPath) throws CMException {
		// Example: a children filter on "/content" with an empty predicate queries
		// "/content/child::*".
		String searchPath = getObjectsLocation(containerSearchPath) + rule_.getSearchPathPredicate();
		return createObjectSet(searchPath);
	}
	
	abstract String getObjectsLocation(String containerSearchPath);

	private IContentObjectSet createObjectSet(String searchPath) throws CMException{
		IContentObjectSet set = new ContentObjectSet();
		CMStoreQueryResults queryResults = null;
		try{
			CMStorePath storeSearchPath = pathFactory.createCMStoreXPath(searchPath);
			CMProperty prop[] = new CMProperty[1];
			prop[0] = getProperty();
			// Locks are requested on the query path before the query runs. The finally block
			// releases both the results and the locks even when the query throws.
			getLockManager().requestLocks(storeSearchPath);
			queryResults = getStore().executeQuery(storeSearchPath,
					prop, null, 0, getTaskContext().getTaskSecurityContext().getPermissions(), null, 0, 0);
	
			while (queryResults.next()) {
				// Only one property was requested, so value 0 is the store ID or the search path
				// chosen by getProperty.
				CMString propValueObject = (CMString)queryResults.getValue(0);
				set.addObjectWithSearchPath(getSearchPath(propValueObject));
			}
		} finally {
			if (queryResults != null) {
				queryResults.release();
			}
			getLockManager().releaseLocks();
		}
		return set;
	}

	private String getSearchPath(CMString propValueObject){
		if(useStoreIDInSearchPath){
			return CMStoreXPath.encodeStoreIdToPathString(propValueObject.getValue());
		}
		return propValueObject.getValue();
	}
	
	private CMProperty getProperty(){
		if (useStoreIDInSearchPath) {
			return CMProperty.STOREID;
		}
		return CMProperty.SEARCHPATH;
	}
}
