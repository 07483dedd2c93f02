/*
 * Archives content objects one at a time into an external repository, using actions from an
 * IArchivalTaskActionBuilder. initialize must run first: it stores the configuration, opens the
 * archive connection for a tenant, and builds the archival and cleanup actions. For each object,
 * the writer clears the shared data descriptor, finds the configured root class, and builds an
 * ordered list of steps. These collect metadata from the object and its configured ancestors, then
 * archive the object, then clean it up. Every store read holds locks only for the span of one
 * query.
 */
package com.norbevia.cm.archiving;

import com.norbevia.cm.contentTasks.actions.IArchivalTaskActionBuilder;
import com.norbevia.cm.contentTasks.cleanupTask.ArchivalTaskContext;
import com.norbevia.cm.contentTasks.cleanupTask.IContentObjectAction;
import com.norbevia.cm.contentTasks.cleanupTask.StoreWithLockManager;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectClasses;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.repositoryPluginAPI.RepositoryConnection;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;

import java.util.ArrayList;

public class ExternalRepositoryWriter implements IExternalRepositoryWriter {
   
    /**
     * Binds an action to the search path it runs on, so the whole plan exists before any action
     * executes.
     */
    private class ExecutionStep {
	private IContentObjectAction action;
	private String searchPath;
	
	private ExecutionStep(IContentObjectAction action, String searchPath) {
	    this.action = action;
	    this.searchPath = searchPath;
	}
	private void execute () throws CMException {
	    action.execute(searchPath);
	}
    }
    
    /**
     * Static, so the setters below change the property used by every instance.
     */
    private static CMProperty objectClassProperty = CMProperty.OBJECTCLASS;
    private static CMProperty parentProperty = CMProperty.PARENT;
    private ArchivalTaskContext archivalTaskContext;
	private IArchivalTaskActionBuilder actionBuilder;
	private IContentObjectAction objectArchivalAction;
	private IContentObjectAction cleanupAction;
	private IArchivedDataConfiguration archivedDataConfiguration;
	private RepositoryConnection repositoryConnection;
	
	public ExternalRepositoryWriter(ArchivalTaskContext archivalTaskContext, IArchivalTaskActionBuilder actionBuilder) {
		this.archivalTaskContext = archivalTaskContext;
		this.actionBuilder = actionBuilder;
	}

    private CMStore getStore() {
        return getStoreWithLockManager().getStore();
    }
    
    private StoreWithLockManager getStoreWithLockManager() {
    	return getTaskContext().getStoreWithLockManager();
	}

	private ArchivalTaskContext getTaskContext() {
		return archivalTaskContext;
	}

	private ICMLockManager getLockManager() {
		return getStoreWithLockManager().getLockManager();
	}
	
	protected void setObjectClassProperty(CMProperty objectClassProperty) {
		ExternalRepositoryWriter.objectClassProperty = objectClassProperty;
	}

	protected void setParentProperty(CMProperty parentProperty) {
		ExternalRepositoryWriter.parentProperty = parentProperty;
	}
	
	public void initialize(IArchivedDataConfiguration archivedDataConfig, int tenantId) throws CMException {
		this.archivedDataConfiguration = archivedDataConfig;
		setRepositoryConnection(tenantId);
		// The archival action is bound to the connection just opened. The cleanup action takes no
		// connection.
		objectArchivalAction = getActionBuilder().createObjectArchivalAction(getRepositoryConnection());
		cleanupAction = getActionBuilder().createCleanupAction();
	}
	
	private void setRepositoryConnection(int tenantId) throws CMException {
		repositoryConnection = getActionBuilder().getArchiveConnection(tenantId);
	}
	
	public void archiveArchivableClassObject(String objectSearchPath) throws CMException  {		
		// Cleared first because the descriptor is shared across objects, and value setters reject
		// a name it already holds.
		getTaskContext().getDataDescriptor().clearProperties();
        IArchivedObjectClass archivedObjectClass = getArchivedObjectClass(objectSearchPath);
        ArrayList<ExecutionStep> executionStack = createArchiveObjectExecutionStack (objectSearchPath, archivedObjectClass);
        executeExecutionStack(executionStack);
	}

	private IArchivedObjectClass getArchivedObjectClass(String objectSearchPath)
			throws CMException {
		CMObjectClass objectClass = getObjectClass(objectSearchPath);
		IArchivedObjectClass archivedObjectClass = archivedDataConfiguration.getRootObjectClass(objectClass.getName());
        // A missing root class fails before any step runs.
        if (archivedObjectClass == null) {
            throw new IllegalStateException ("No root archivable class configured for class '" + objectClass + "'");
        }
		return archivedObjectClass;
	}

	private void executeExecutionStack(ArrayList<ExecutionStep> executionStack) throws CMException {
		// Steps run in list order and stop at the first CMException, so a failed metadata step
		// prevents both archival and cleanup.
		for (ExecutionStep step : executionStack) {
            step.execute();
        }
	}
    
    // Steps are inserted at the front, so metadata collection runs from the topmost
    // configured ancestor down, followed by the archival and then the cleanup step.
    private ArrayList<ExecutionStep> createArchiveObjectExecutionStack(String objectSearchPath, IArchivedObjectClass archivedObjectClass) throws CMException {

    	ArrayList<ExecutionStep> executionStack = new ArrayList<ExecutionStep>();
    	// Example with one configured ancestor: cleanup is added, archival is inserted before it,
    	// and then the object's and the ancestor's collect steps are inserted. The result runs
    	// ancestor collect, object collect, archival, cleanup.
    	executionStack.add(0, new ExecutionStep(cleanupAction, objectSearchPath));
		executionStack.add(0, new ExecutionStep(objectArchivalAction, objectSearchPath));
		boolean reachedTop = false;
		while (!reachedTop) {
			// Class and parent are read in one query per level. The collect action pairs the
			// object's store class with the archived class's configured properties.
			CMProperty []prop = {getObjectClassProperty(), getParentProperty()};
			Object []values = getPropertyValues(objectSearchPath, prop);
			CMObjectClass objectClass = (CMObjectClass)values[0];
			String parentSearchPath = getSearchPathFromParentPropertyValue((CMBaseClassArray)values[1]);
			IContentObjectAction collectMetadataAction = getActionBuilder().createCollectMetadataAction(objectClass, archivedObjectClass.getProperties().values());
			executionStack.add(0, new ExecutionStep(collectMetadataAction, objectSearchPath));
			// The walk follows the configured archived-class chain, not the store hierarchy. It
			// stops when the configuration has no parent class, and otherwise moves to the store
			// parent's path.
			archivedObjectClass = archivedObjectClass.getParentObjectClass();
			if (archivedObjectClass != null) {
				objectSearchPath = parentSearchPath;
			} else {
				reachedTop = true;
			}
		}
		return executionStack;
	}

	private CMObjectClass getObjectClass(String objectSearchPath)
			throws CMException {
		CMProperty[] prop = { getObjectClassProperty() };
		Object []values = getPropertyValues(objectSearchPath, prop);
		return (CMObjectClass)values[0];
	}

	private String getSearchPathFromParentPropertyValue(
			CMBaseClassArray parentValueObject) {
		// Only the first parent reference is used; its store ID is encoded into the search path
		// for the next query.
		CMObjectReference parentReference = parentValueObject.getReference(0);
		String reportStoreID = parentReference.getStoreID();
		String reportSearchPath = CMStoreXPath.encodeStoreIdToPathString(reportStoreID);
		return reportSearchPath;
	}

	/**
	 * The returned array has prop.length slots, and every slot stays null when the query finds no
	 * row.
	 */
	private Object[] getPropertyValues(String objectSearchPath, CMProperty[] prop)
			throws CMStoreParseException, CMException {
		CMStoreQueryResults queryResults = null;
		Object []values= new Object[prop.length];
		try {
		    CMStorePath storeSearchPath = new CMStoreXPath(objectSearchPath);
		    // The finally block releases the locks and the query results even when the query
		    // throws.
		    getLockManager().requestLocks(storeSearchPath);
    		queryResults = getStore().executeQuery(storeSearchPath, prop, null, 0, getTaskContext().getTaskSecurityContext().getPermissions(), null, 0, 0);
    		if (queryResults.next()) {
    			for (int i = 0; i < prop.length; i++) {
    				values[i] = queryResults.getValue(i);
    			}
    		} 			
		} finally {
			if (queryResults != null) {
				queryResults.release();
			}
			getLockManager().releaseLocks();
		}
		return values;
	}
    
    protected IArchivalTaskActionBuilder getActionBuilder() {
		return actionBuilder;
	}

    protected CMProperty getObjectClassProperty() {
		return objectClassProperty;
	}

	protected CMProperty getParentProperty() {
		return parentProperty;
	}

	protected CMObjectClasses getObjectClasses() {
		return getStore().getObjectClasses();
	}
	
	public void close() {
		getRepositoryConnection().close();
	}
    
    private RepositoryConnection getRepositoryConnection() {
		return repositoryConnection;
	}    

	/**
	 * Replaces the connection for the tenant and rebuilds the archival action on it, keeping the
	 * cleanup action.
	 */
	public void resetRepositoryConnection(int tenantId) throws CMException {
		setRepositoryConnection(tenantId);
		objectArchivalAction = getActionBuilder().createObjectArchivalAction(getRepositoryConnection());
	}
}
