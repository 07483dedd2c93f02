/*
 * Archives one queued version for each call to execute. initialize reads the archived data
 * configuration once. setupExecute builds the shared task context from the store, its lock
 * manager, the error reporter and an archive data descriptor, and it must run before execute,
 * which reads that context. For each version, createWriter reads the version under locks to find
 * its tenant and the repository connection its rule names. execute then walks the archivable
 * objects below the version, writing each one and setting its status to ARCHIVED, and it closes
 * the writer even when a step fails.
 */
package com.norbevia.cm.backgroundTask;

import com.norbevia.cm.archiving.ArchivedDataConfigurationBuilder;
import com.norbevia.cm.archiving.ArchivedPropertyFactory;
import com.norbevia.cm.archiving.ExternalRepositoryWriter;
import com.norbevia.cm.archiving.IArchivedDataConfiguration;
import com.norbevia.cm.archiving.IExternalRepositoryWriter;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskAction;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskExectutionContext;
import com.norbevia.cm.constants.ArchiveStatus;
import com.norbevia.cm.contentTasks.actions.ActionReporter;
import com.norbevia.cm.contentTasks.actions.ArchivalTaskActionBuilder;
import com.norbevia.cm.contentTasks.actions.ArchiveStatusAction;
import com.norbevia.cm.contentTasks.cleanupTask.ArchivalTaskContext;
import com.norbevia.cm.contentTasks.cleanupTask.ArchiveDataDescriptor;
import com.norbevia.cm.contentTasks.cleanupTask.ContentFilterFactory;
import com.norbevia.cm.contentTasks.cleanupTask.ContentObjectSelectionRuleFactory;
import com.norbevia.cm.contentTasks.cleanupTask.IContentFilter;
import com.norbevia.cm.contentTasks.cleanupTask.IContentObjectAction;
import com.norbevia.cm.contentTasks.cleanupTask.IContentObjectSet;
import com.norbevia.cm.contentTasks.cleanupTask.ITaskErrorReporter;
import com.norbevia.cm.contentTasks.cleanupTask.StoreWithLockManager;
import com.norbevia.cm.contentTasks.cleanupTask.TaskSecurityContext;
import com.norbevia.cm.externalRepository.RepositoryConnectionProvider;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMObjectClasses;
import com.norbevia.cm.properties.RepositoryRules;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMResourceUtils;

import java.util.List;

import org.dom4j.Element;

/**
 * Archives the versions queued on the archive queue (the cleanup content task puts a version there
 * when its repository rule asks for archiving): each archivable object under the version is written
 * with its metadata (/WEB-INF/repositories/config/CM.xml) to the repository connection the rule
 * names, then marked archived.
 */
public class ArchivalTaskAction implements IBackgroundTaskAction {

    /**
     * Built once in initialize and passed to every writer that createWriter makes.
     */
    private IArchivedDataConfiguration archivedDataConfiguration;

    private ITaskErrorReporter errorReporter;

    /**
     * Replaced by each call to setupExecute; createWriter, execute and the filter all read it, so
     * it is null until setupExecute has run.
     */
    private ArchivalTaskContext taskContext;

    /** {@inheritDoc} */
    public void initialize(IBackgroundTaskExectutionContext context, Element runOptionsElement)
        throws Exception
    {
        this.errorReporter = new BackgroundTaskErrorReporter(context.getReporterHandler());
        this.archivedDataConfiguration = new ArchivedDataConfigurationBuilder(new ArchivedPropertyFactory(),
            CMResourceUtils.getResourceLoader()).createConfiguration();
    }

    /** {@inheritDoc} */
    public void setupExecute(IBackgroundTaskExectutionContext context)
        throws Exception
    {
        CMStore store = context.getStore();
        this.taskContext = new ArchivalTaskContext();
        this.taskContext.addStoreWithLockManager(new StoreWithLockManager(store, store.getLockManager()));
        this.taskContext.addTaskSecurityContext(new TaskSecurityContext(512));
        this.taskContext.addTaskErrorReporter(this.errorReporter);
        this.taskContext.addDataDescriptor(new ArchiveDataDescriptor());
    }

    /** {@inheritDoc} */
    public void execute(IBackgroundTaskExectutionContext context, List<?> items)
        throws Exception
    {
        // Only the per-item execute below does the work; a list of items is refused with
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Batch execution is not supported");
    }

    /** {@inheritDoc} */
    public void execute(String versionSearchPath, IBackgroundTaskExectutionContext context, Object item)
        throws Exception
    {
        // The writer is created before the try, so if createWriter throws there is nothing to
        // close.
        IExternalRepositoryWriter writer = createWriter(versionSearchPath);
        try {
            IContentObjectAction markArchived = new ArchiveStatusAction(ArchiveStatus.ARCHIVED, this.taskContext,
                new ActionReporter(this.errorReporter, "cmTotalArchiveStatusMessage"));
            IContentObjectSet objects = createArchivableObjectsFilter().getObjects(versionSearchPath);
            while (objects.next()) {
                // Each object is written to the repository before it is marked ARCHIVED. An object
                // whose write throws leaves the loop unmarked, while objects already handled keep
                // their new status.
                writer.archiveArchivableClassObject(objects.getSearchPath());
                markArchived.execute(objects.getSearchPath());
            }
        } finally {
            // Runs whether the loop ends normally or through an exception.
            writer.close();
        }
    }

    /**
     * The writer for the repository connection named by the version's repository rule, opened for
     * the version's tenant.
     */
    private IExternalRepositoryWriter createWriter(String versionSearchPath) throws CMException {
        CMStore store = this.taskContext.getStoreWithLockManager().getStore();
        ICMLockManager lockManager = this.taskContext.getStoreWithLockManager().getLockManager();
        CMStoreXPath versionPath = new CMStoreXPath(versionSearchPath);
        String repositoryConnectionName;
        int tenantID;
        CMStoreQueryResults results = null;
        try {
            // The locks on the version path are held only while its row is read and are released
            // in the finally block, so the action builder and writer are set up without them.
            lockManager.requestLocks(versionPath);
            // The version is queried with administrative query permission; if no row comes back,
            // the method throws cmObjectNotFoundPath.
            results = store.executeQuery(versionPath, null, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
            if (!results.next()) {
                throw new CMException("cmObjectNotFoundPath");
            }
            tenantID = results.getTenantID();
            // RepositoryRules chooses the connection name from the version path and the object's
            // class.
            repositoryConnectionName = new RepositoryRules().getRepositoryDataSourceName(versionPath, results.getObjectClass());
        } finally {
            if (results != null) {
                // The results are released before the locks, and only if the query returned them.
                results.release();
            }
            lockManager.releaseLocks();
        }

        ArchivalTaskActionBuilder actionBuilder = new ArchivalTaskActionBuilder(this.taskContext,
            repositoryConnectionName, RepositoryConnectionProvider.getInstance());
        actionBuilder.initialize();
        IExternalRepositoryWriter writer = new ExternalRepositoryWriter(this.taskContext, actionBuilder);
        writer.initialize(this.archivedDataConfiguration, tenantID);
        return writer;
    }

    /** the descendants of the archivable classes (outputs) */
    private IContentFilter createArchivableObjectsFilter() {
        CMObjectClasses objectClasses = this.taskContext.getStoreWithLockManager().getStore().getObjectClasses();
        ContentObjectSelectionRuleFactory ruleFactory = new ContentObjectSelectionRuleFactory(objectClasses);
        // Selects objects of the class names given by getArchivableClasses, evaluated within the
        // task context.
        return new ContentFilterFactory().createFilterForRule(ruleFactory.createObjectClassSelectionRule(
            ruleFactory.objectClassesListToNamesArray(objectClasses.getArchivableClasses())), this.taskContext);
    }

    /** {@inheritDoc} */
    public void tearDown() {
    }
}
