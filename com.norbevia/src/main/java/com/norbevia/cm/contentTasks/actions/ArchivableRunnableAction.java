/*
 * Decides, for each runnable, whether its descendants get the version actions. If the runnable's
 * class can hold the archivable version class and a repository rule exists for that class at its
 * path, super.execute runs. If the class can hold it but there is no rule, a skip is reported as a
 * success. The check runs under locks inside a store transaction.
 */
package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.contentTasks.cleanupTask.CleanupTaskContext;
import com.norbevia.cm.contentTasks.cleanupTask.IContentFilter;
import com.norbevia.cm.contentTasks.cleanupTask.IContentObjectAction;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.ICMObjectClasses;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;

/**
 * This content action applies the version actions to the descendants of a runnable that is
 * configured for archival, and reports a skip otherwise
*/
public class ArchivableRunnableAction extends DescendantsAction {

	private CMObjectClass archivableVersionClass;
	private CleanupTaskContext context;
	private IContentObjectAction archivingRequiredVersionAction, archivingNotRequiredVersionAction;
	private IArchivableVersionAction archivableVersionAction;
	private IActionReporter skipActionReporter;
	/* Specifies if the current runnable can support archivableVersionClass */
	private boolean runnableIsValidParentForArchivableVersionClass;

	public ArchivableRunnableAction(IContentFilter filter, IArchivableVersionAction archivableVersionAction, CMObjectClass archivableVersionClass,
			CleanupTaskContext context, IContentObjectAction archivingRequiredVersionAction, IContentObjectAction archivingNotRequiredVersionAction, IActionReporter actionReporter) {
		super(filter);
		this.archivableVersionAction = archivableVersionAction;
		this.context = context;
		this.archivingRequiredVersionAction = archivingRequiredVersionAction;
		this.archivingNotRequiredVersionAction = archivingNotRequiredVersionAction;
		this.archivableVersionClass = archivableVersionClass;
		this.skipActionReporter = actionReporter;
	}

	@Override
	public void execute(String objectSearchPath) throws CMException {
		if (isConfiguredForArchival(objectSearchPath)) {
			super.execute(objectSearchPath);
		}
		else if (runnableIsValidParentForArchivableVersionClass){
			skipActionReporter.reportSuccess("cmSkipAddToFlowMessage", objectSearchPath);
		}
	}	
	
	/* The runnable is configured for archival when it can contain the archivable version class
	 * and has a repository rule for that class */
	private boolean isConfiguredForArchival(String objectSearchPath) throws CMException {
		CMStore store = context.getStoreWithLockManager().getStore();
		ICMLockManager lockManager = context.getStoreWithLockManager().getLockManager();
		ICMStorePath searchStorePath = createStorePath(objectSearchPath);
		boolean isConfiguredForArchival = false;

		try {
			// Locks are taken before the transaction begins. The finally block rolls back any
			// transaction still open, for example after a failed query, and then releases the
			// locks on every path.
			lockManager.requestLocks(searchStorePath);
			store.beginTransaction();

			CMObjectClass runnableObjectClass = queryObjectClass(store, searchStorePath);
			runnableIsValidParentForArchivableVersionClass = runnableObjectClass.isValidChildClass(archivableVersionClass);
			if (runnableIsValidParentForArchivableVersionClass){
				isConfiguredForArchival = context.getRepositoryRules().hasRepositoryRuleForClass(searchStorePath, archivableVersionClass);
			}
			store.commitTransaction();
		} finally {
			if (store.inTransaction()) {
				store.rollbackTransaction();
			}

			lockManager.releaseLocks();
		}
		return isConfiguredForArchival;
	}	
	
	/**
	 * Protected so a subclass can supply another path. A malformed path throws
	 * CMStoreParseException before any lock is taken.
	 */
	protected ICMStorePath createStorePath(String objectSearchPath) throws CMStoreParseException {
		return new CMStoreXPath(objectSearchPath);
	}		
	
	private CMObjectClass queryObjectClass(CMStore store, ICMStorePath objectStorePath) throws CMException {

		CMStoreQueryResults queryResults = null;
		try {
			// Asks only for the object class property. The first row's value is cast to
			// CMObjectClass, and the results are released in finally whether or not a row came
			// back.
			queryResults = store.executeQuery(objectStorePath, new CMProperty[] { CMProperty.OBJECTCLASS }, null, 0, 0, null);
			if (!queryResults.next()) {
				return null;
			}

			return (CMObjectClass)queryResults.getValue(0);
		}
		finally {
			if (queryResults != null) {
				queryResults.release();
			}
		}
	}
	
    @Override
    protected void executeActionOnDescendant (String descendantSearchPath) throws CMException{
    	archivableVersionAction.execute(descendantSearchPath);
    	// This is read straight after execute on the same descendant, so its answer is taken to
    	// belong to that descendant. Keep the two calls in this order.
    	if(archivableVersionAction.lastVersionShouldBeArchived()){
    		getArchivingRequiredVersionAction().execute(descendantSearchPath);
    	}else{
    		// The not-required action may be null, and then such descendants are left alone. The
    		// required action is called without a null check.
    		if (getArchivingNotRequiredVersionAction() != null){
    			getArchivingNotRequiredVersionAction().execute(descendantSearchPath);
    		}
    	}
    }

	public IContentObjectAction getArchivingRequiredVersionAction(){
		return archivingRequiredVersionAction;
	}
	
	public IContentObjectAction getArchivingNotRequiredVersionAction(){
		return archivingNotRequiredVersionAction;
	}	
	
	protected ICMObjectClasses getObjectClasses(){
		return context.getStoreWithLockManager().getStore().getObjectClasses();
	}
}
