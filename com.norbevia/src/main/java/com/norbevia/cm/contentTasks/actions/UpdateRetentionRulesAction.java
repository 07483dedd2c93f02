/*
 * Replaces the retentions of one content object, found by search path, with rules for the classes
 * its class allows as children. execute locks the path, opens a transaction and reads the object's
 * class, stopping unless the object exists and its class is outside the filter set. It then picks
 * the configured rule for each valid child class, optionally only where a repository rule exists
 * for that class, merges those over the current retentions, writes and commits them, and
 * afterwards updates expiration times in one transaction per rule. Any failure is reported and
 * rethrown wrapped, and the finally block rolls back any transaction still open and releases the
 * locks.
 */
package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.contentTasks.cleanupTask.CleanupTaskContext;
import com.norbevia.cm.dbstore.properties.CMDbStoreRetentionRuleArray;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMRetentionRule;
import com.norbevia.cm.properties.CMRetentionRuleArray;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.ExpirationTimeUpdater;
import com.norbevia.cm.server.IExpirationTimeUpdater;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;

import java.util.ArrayList;
import java.util.Set;

/**
 * The UpdateRetentionRulesAction sets retentions for one content object.
 * 
 * Objects whose class is under application controlled retentions are left
 * untouched.
 */
public class UpdateRetentionRulesAction extends TaskObjectAction
{
    /**
     * Key passed with the test variable to the exception simulator, so a test can target this
     * action by its simple class name.
     */
    static final String ACTIONCLASSNAME =
            UpdateRetentionRulesAction.class.getSimpleName();

    /**
     * Configured rules, looked up per child class; only rules for classes the object's class
     * allows as children are ever applied.
     */
    private CMRetentionRuleArray retentionRules;

    /**
     * When true, a configured rule is applied only if the task's repository rules report one for
     * this object path and class.
     */
    private boolean checkForRepositoryRule;

    private IActionReporter actionReporter;

    /**
     * Classes whose retentions are controlled by the application and must not
     * be updated.
     */
    private Set<CMObjectClass> classesWithApplicationControlledRetentions;

    /**
     * Constructor.
     * 
     * @param retentionRules
     *            CMRetentionRuleArray, pre-populated with retention rules.
     * @param taskContext
     *            CleanupTaskContext.
     * @param checkForRepositoryRule
     *            boolean, if <tt>true</tt> retentions are validated against a
     *            repository enforced rule.
     * @param actionReporter
     *            IActionReporter.
     * @param filterClasses
     *            Set of CMObjectClass to be excluded from retention setting.
     */
    public UpdateRetentionRulesAction(
            CMRetentionRuleArray retentionRules,
            CleanupTaskContext taskContext,
            boolean checkForRepositoryRule,
            IActionReporter actionReporter,
            Set<CMObjectClass> filterClasses)
    {
        // The base constructor stores the context as an ITaskContext; getTaskContext below casts
        // it back to CleanupTaskContext.
        super(taskContext);

        this.retentionRules = retentionRules;
        this.checkForRepositoryRule = checkForRepositoryRule;
        this.actionReporter = actionReporter;
        classesWithApplicationControlledRetentions = filterClasses;
    }

    @Override
    public void execute(String objectSearchPath) throws CMException
    {
        CMStore store = getStore();
        ICMLockManager lockManager = getLockManager();

        // Created before locking, so the updater is ready for the expiration step that runs after
        // the retention commit.
        IExpirationTimeUpdater expirationTimeUpdater =
                createExpirationTimeUpdater(store);

        ICMStorePath objectStorePath = createStorePath(objectSearchPath);

        objectStorePath.setLockManagerUsageFlag(13);

        try
        {
            // Locks are requested before the transaction starts and are released in the finally
            // block whether execute returns, throws or exits early.
            lockManager.requestLocks(objectStorePath);

            store.beginTransaction();

            // cache the objectclass to determine ValidChildObjectClasses.
            CMObjectClass runnableObjectClass =
                    queryObjectClass(store, objectStorePath);

            // Only proceed if the object was found and its class is not
            // application controlled.
            if (!shouldClassRetentionsBeUpdated(runnableObjectClass))
            {
                // The transaction opened above is not committed here; the finally block rolls it
                // back and releases the locks, and nothing is reported.
                return;
            }

            CMRetentionRuleArray applicableRetentionRuleArray =
                    newCMDbStoreRetentionRuleArray();

            ArrayList<CMObjectClass> validChildObjectClasses =
                    runnableObjectClass.getValidChildObjectCleasses();

            // Example: with child classes X and Y and a configured rule only for X, just X's rule
            // is collected; with checkForRepositoryRule set, X's rule also needs a repository rule
            // for this path and X.
            for (CMObjectClass objectClass : validChildObjectClasses)
            {
                CMRetentionRule objectClassRule =
                        retentionRules.getRule(objectClass);

                if (objectClassRule != null)
                {
                    if (checkForRepositoryRule)
                    {
                        if (getTaskContext()
                                .getRepositoryRules()
                                .hasRepositoryRuleForClass(objectStorePath,
                                        objectClass))
                        {
                            applicableRetentionRuleArray.add(objectClassRule);
                        }
                    }
                    else
                    {
                        applicableRetentionRuleArray.add(objectClassRule);
                    }
                }
            }

            // Simulated failure for automated testing
            if (simulatedException.doCreateSimulatedException(
                    AdvancedSettings.CLEANUPTASKTESTVARIABLE,
                    UpdateRetentionRulesAction.ACTIONCLASSNAME))
            {
                // Thrown inside the try so it takes the same path as a real failure: it is
                // reported, wrapped, then rolled back and unlocked.
                simulatedException.throwNewSimulatedException(getClass()
                        .getName());
            }

            // With no applicable rule the stored retentions are left as they are and no success is
            // reported, though the empty transaction is still committed.
            if (applicableRetentionRuleArray.getSize() > 0)
            {
                CMRetentionRuleArray currentRetentionRuleArray =
                        queryRetentions(store, objectStorePath);

                CMRetentionRuleArray mergedRetentionRuleArray =
                        mergeRetentionRules(currentRetentionRuleArray,
                                applicableRetentionRuleArray);

                // The merged array replaces the object's whole RETENTIONS value, which is why
                // current rules for other classes are carried over by the merge.
                updateRetentions(store, objectStorePath,
                        mergedRetentionRuleArray);

                reportSuccess(objectSearchPath);
            }

            // After this commit, a failure in the expiration step no longer undoes the retentions,
            // but it is still reported and rethrown as a failure for the path.
            store.commitTransaction();

            // Expiration times are updated after committing retentions
            if (applicableRetentionRuleArray.getSize() > 0)
            {
                updateExpirationTimes(objectSearchPath, store,
                        expirationTimeUpdater, applicableRetentionRuleArray);
            }
        }
        catch (Throwable ex)
        {
            // Any Throwable, including Errors and the simulated exception, is reported to the
            // action reporter and then rethrown as a CMException with the path as the OBJECT
            // parameter.
            reportFailureThrowable(objectSearchPath, ex);
            throw new CMException(ex, "cmUpdateRetentionRulesFailureMessage",
                    createParameters(objectSearchPath));
        }
        finally
        {
            // The simulator counts each execute call, whether it succeeded, failed or left early.
            simulatedException.incrementCounter();

            // Only a transaction still open is rolled back: one left by an early return or by a
            // failure before a commit, including one inside the expiration loop.
            if (store.inTransaction())
            {
                store.rollbackTransaction();
            }

            lockManager.releaseLocks();
        }
    }

    /**
     * False for an object that was not found (null class) or whose class is in the filter set;
     * true otherwise.
     */
    private boolean shouldClassRetentionsBeUpdated(CMObjectClass cls)
    {
        return cls != null
                ? !classesWithApplicationControlledRetentions.contains(cls)
                : false;
    }

    private CMException.Parm[] createParameters(String objectSearchPath)
    {
        CMException.Parm[] parms =
                { new CMException.Parm("OBJECT",
                        objectSearchPath) };

        return parms;
    }

    /**
     * Reads only the OBJECTCLASS property with read permission and returns null when the path
     * matches no object; otherwise only the first row is used.
     */
    private CMObjectClass queryObjectClass(
            CMStore store,
            ICMStorePath objectStorePath)
            throws CMException
    {
        CMStoreQueryResults queryResults = null;

        try
        {
            queryResults =
                    store.executeQuery(objectStorePath,
                            new CMProperty[]
                            { CMProperty.OBJECTCLASS }, null,
                            CMStore.OP_QUERY,
                            CMStore.PERM_READ, null);

            if (!queryResults.next())
            {
                return null;
            }

            return (CMObjectClass) queryResults.getValue(0);
        }
        finally
        {
            // Results are released on every exit, including the early null return and a thrown
            // query error.
            if (queryResults != null)
            {
                queryResults.release();
            }
        }
    }

    /**
     * Same pattern as queryObjectClass for the RETENTIONS property; null means no row was found,
     * which mergeRetentionRules treats as no current rules.
     */
    private CMRetentionRuleArray queryRetentions(
            CMStore store,
            ICMStorePath objectStorePath)
            throws CMException
    {
        CMStoreQueryResults queryResults = null;

        try
        {
            queryResults =
                    store.executeQuery(objectStorePath,
                            new CMProperty[]
                            { CMProperty.RETENTIONS }, null,
                            CMStore.OP_QUERY,
                            CMStore.PERM_READ, null);

            if (!queryResults.next())
            {
                return null;
            }

            return (CMRetentionRuleArray) queryResults.getValue(0);
        }
        finally
        {
            if (queryResults != null)
            {
                queryResults.release();
            }
        }
    }

    /**
     * Applicable rules come first, then each current rule whose class has no applicable rule.
     * Example: applicable rules for X and Y plus current rules for Y and Z give X and Y from the
     * new set and Z from the current one.
     */
    private CMRetentionRuleArray mergeRetentionRules(
            CMRetentionRuleArray currentRetentionRuleArray,
            CMRetentionRuleArray applicableRetentionRuleArray)
    {
        CMRetentionRuleArray mergedRetentionRuleArray =
                new CMDbStoreRetentionRuleArray();

        for (int i = 0; i < applicableRetentionRuleArray.getSize(); i++)
        {
            mergedRetentionRuleArray.add(applicableRetentionRuleArray
                    .getRule(i));
        }

        if (currentRetentionRuleArray != null)
        {
            for (int i = 0; i < currentRetentionRuleArray.getSize(); i++)
            {
                if (applicableRetentionRuleArray.getRule(currentRetentionRuleArray
                        .getRule(i).getObjectClass()) == null)
                {
                    mergedRetentionRuleArray
                            .add(currentRetentionRuleArray.getRule(i));
                }
            }
        }

        return mergedRetentionRuleArray;
    }

    /**
     * Queries the object for update with admin-query permission and writes the whole RETENTIONS
     * property. When no row comes back, nothing is written and no error is raised, so execute
     * still reports success.
     */
    private void updateRetentions(
            CMStore store,
            ICMStorePath objectStorePath,
            CMRetentionRuleArray retentionRuleArray)
            throws CMException
    {
        CMStoreQueryResults results = null;
        ArrayList<CMProperty> propNames = new ArrayList<CMProperty>();
        ArrayList<Object> propValues = new ArrayList<Object>();

        try
        {
            results =
                    store.executeQuery(objectStorePath, null, null, CMStore.OP_UPDATE,
                            CMStore.PERM_ADMINQUERY, null);

            if (results != null && results.next())
            {
                propNames.add(CMProperty.RETENTIONS);
                propValues.add(retentionRuleArray);

                // next() above only checked that a row exists; the results are reset before they
                // are handed to store.update.
                results.reset();

                store.update(results, propNames, propValues);
            }
        }
        finally
        {
            if (results != null)
            {
                results.release();
            }
        }
    }

    /**
     * Each rule gets its own transaction. If one update throws, the rules before it stay committed
     * and the open transaction is rolled back by execute's finally block.
     */
    private void updateExpirationTimes(
            String objectSearchPath,
            CMStore store,
            IExpirationTimeUpdater expirationTimeUpdater,
            CMRetentionRuleArray applicableRetentionRuleArray)
            throws CMException
    {
        for (int i = 0; i < applicableRetentionRuleArray.getSize(); i++)
        {
            store.beginTransaction();

            expirationTimeUpdater.updateExpirationTime(
                    applicableRetentionRuleArray.getRule(i), objectSearchPath,
                    true);

            store.commitTransaction();
        }
    }

    /**
     * Narrows the type so execute can reach getRepositoryRules; the cast holds because the
     * constructor only accepts a CleanupTaskContext.
     */
    @Override
    protected CleanupTaskContext getTaskContext()
    {
        return (CleanupTaskContext) super.getTaskContext();
    }

    /**
     * This method is here so that it may be overridden for unit testing 
     */
    protected ICMStorePath createStorePath(String searchPath)
            throws CMStoreParseException
    {
        return new CMStoreXPath(searchPath);
    }

    /**
     * This method is here so that it may be overridden for unit testing 
     */
    protected IExpirationTimeUpdater createExpirationTimeUpdater(
            CMStore store)
    {
        return new ExpirationTimeUpdater(store);
    }

    /**
     * This method is here so that it may be overridden for unit testing 
     */
    protected CMRetentionRuleArray newCMDbStoreRetentionRuleArray()
    {
        return new CMDbStoreRetentionRuleArray();
    }

    private void reportFailureThrowable(String objectSearchPath, Throwable t)
            throws CMException
    {
        actionReporter
                .reportFailureThrowable(
                        "cmUpdateRetentionRulesFailureMessage",
                        t, objectSearchPath);
    }

    private void reportSuccess(String objectSearchPath) throws CMException
    {
        actionReporter.reportSuccess(
                "cmUpdateRetentionRulesSuccessMessage",
                objectSearchPath);
    }
}
