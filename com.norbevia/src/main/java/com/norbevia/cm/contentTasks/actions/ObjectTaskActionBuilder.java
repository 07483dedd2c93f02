package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.contentTasks.cleanupTask.CleanupTaskContext;
import com.norbevia.cm.contentTasks.cleanupTask.ContentObjectSelectionRuleFactory;
import com.norbevia.cm.contentTasks.cleanupTask.IContentFilter;
import com.norbevia.cm.contentTasks.cleanupTask.IContentFilterFactory;
import com.norbevia.cm.contentTasks.cleanupTask.IContentObjectAction;
import com.norbevia.cm.contentTasks.cleanupTask.IContentObjectSelectionRule;
import com.norbevia.cm.dbstore.properties.CMDbStoreRetentionRuleArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMRetentionRule;
import com.norbevia.cm.properties.CMRetentionRuleArray;
import com.norbevia.cm.properties.ICMObjectClasses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Object task action builder uses retention rules and archival task options to create actions that run on container
 * objects and their version descendants:
 * <ul>
 * <li>If archival is required, then archivable versions are added to the archive or archive and delete workflows,
 * with the dependent objects put on hold.</li>
 * <li>Else versions selected by the retention rules are added to the delete workflow.</li>
 * <li>If requested, content is updated with the applicable retention rules.</li>
 * </ul>
 * 
 */
public class ObjectTaskActionBuilder implements ITaskActionBuilder
{
    /**
     * Reporters are created lazily and shared, so every action built by this builder adds to the
     * same totals.
     */
    private final CleanupTaskContext taskContext;
    private final ContentObjectSelectionRuleFactory ruleFactory;
    private final IContentFilterFactory filterFactory;

    private CMRetentionRuleArray retentionRules;
    private CMRetentionRuleArray applicableRetentionRules;
    private boolean updateContextObjects;
    private boolean doNotWriteToRepository;
    private IActionReporter addToworkflowReporter;
    private IActionReporter onHoldReporter;
    private IActionReporter updateRetentionsReporter;
    private IActionReporter skipAddToworkflowReporter;
    /**
     * Classes whose retentions are controlled by the application. Both the container selection
     * rule and the update-retention action take this set.
     */
    private HashSet<CMObjectClass> classesWithApplicationControlledRetentions = new HashSet<CMObjectClass>();

    /**
     * Construct a task action builder for the given task context, retention rules, selection rule factory and filter
     * factory.
     * 
     * @param taskContext
     *            the task context.
     * @param retentionRules
     *            array of retention rules.
     * @param ruleFactory
     *            content object selection rule factory.
     * @param filterFactory
     *            content object filter factory.
     * @param updateContextObjects
     *            true to include an action to update content with retention rules; false otherwise.
     * @param doNotWriteToRepository
     *            true if data is not written to a repository plugin; false otherwise.
     */
    public ObjectTaskActionBuilder(CleanupTaskContext taskContext, CMRetentionRuleArray retentionRules,
        ContentObjectSelectionRuleFactory ruleFactory, IContentFilterFactory filterFactory,
        boolean updateContextObjects, boolean doNotWriteToRepository)
    {
        this.taskContext = taskContext;
        this.ruleFactory = ruleFactory;
        this.filterFactory = filterFactory;
        this.retentionRules = retentionRules;
        this.updateContextObjects = updateContextObjects;
        this.doNotWriteToRepository = doNotWriteToRepository;

        classesWithApplicationControlledRetentions.add(CMObjectClass.DATASET2);
        classesWithApplicationControlledRetentions.add(CMObjectClass.UPLOADEDFILE);
    }

    @Override
    public void initialize()
    {
        // When archiving, only rules for archivable version classes are kept. Rules for other
        // classes are dropped. Without archiving, all rules are used as given.
        if (isArchivalRequired())
        {
            // With a null rule array, applicableRetentionRules stays null and no retention actions
            // are built.
            if (retentionRules != null)
            {
                applicableRetentionRules = new CMDbStoreRetentionRuleArray();
                for (int i = 0; i < retentionRules.getSize(); i++)
                {
                    CMRetentionRule rule = (CMRetentionRule) retentionRules.getItem(i);
                    if (rule.getObjectClass().isArchivableVersion())
                    {
                        applicableRetentionRules.add(rule);
                    }
                }
            }
        }
        else
        {
            applicableRetentionRules = retentionRules;
        }
    }

    /**
     * Retention actions come first, then archival actions for classes no rule covers, then the
     * retention update. All of them run as one sequence on each selected container.
     */
    @Override
    public IContentObjectAction createActionForOptions()
    {
        ArrayList<IContentObjectAction> runnableObjectActions = new ArrayList<IContentObjectAction>();

        if (applicableRetentionRules != null)
        {
            runnableObjectActions.addAll(createRetentionsAction());
        }

        if (isArchivalRequired())
        {
            runnableObjectActions.addAll(createArchivalRunnableActions());
        }

        // createUpdateRetentionRulesAction reads applicableRetentionRules.getSize(). When that
        // array is null, this step requires updateContextObjects to be false.
        if (updateContextObjects)
        {
            IContentObjectAction updateRetentionRulesAction = createUpdateRetentionRulesAction();
            if (updateRetentionRulesAction != null)
            {
                runnableObjectActions.add(updateRetentionRulesAction);
            }
        }

        return createActionOnContainerObject(new SequenceAction(runnableObjectActions));
    }

    /**
     * Create action to update content with retention rules.
     * 
     * @return the action.
     */
    private UpdateRetentionRulesAction createUpdateRetentionRulesAction()
    {
        // With no applicable rules there is nothing to write, so no update action is added.
        if (applicableRetentionRules.getSize() == 0)
        {
            return null;
        }

        return new UpdateRetentionRulesAction(applicableRetentionRules, taskContext, isArchivalRequired(),
            getUpdateRetentionsReporter(), classesWithApplicationControlledRetentions);
    }

    private IActionReporter getUpdateRetentionsReporter()
    {
        if (updateRetentionsReporter == null)
        {
            updateRetentionsReporter = new ActionReporter(taskContext.getTaskErrorReporter(),
                "cmTotalUpdateRetentionRulesMessage");
        }
        return updateRetentionsReporter;
    }

    /**
     * Check if archival is required for versions.
     * 
     * @return true if archival is required; false otherwise.
     */
    private boolean isArchivalRequired()
    {
        return !doNotWriteToRepository;
    }

    /**
     * Run the action on container objects found from following filtered parent-child relationships for version objects.
     * 
     * @param objectAction
     *            action to run on container objects.
     * @return the filtered descendants action.
     */
    private IContentObjectAction createActionOnContainerObject(IContentObjectAction objectAction)
    {
        // Containers are chosen by the child version classes they may hold. That set is the rule
        // classes plus, when archiving, every archivable version class.
        IContentObjectSelectionRule rule = ruleFactory.createSelectionRuleForParentClasses(getChildClasses(),
            classesWithApplicationControlledRetentions);
        IContentFilter filter = filterFactory.createFilterForRule(rule, taskContext);
        // A failure on one container is reported and the remaining containers are still processed.
        DescendantsAction action = new KeepGoingDescendantsAction(filter, objectAction,
            taskContext.getTaskErrorReporter());
        return action;
    }

    /**
     * Get an array of object classes that may be direct child versions of container objects.
     * 
     * @return the array of object classes.
     */
    private CMObjectClass[] getChildClasses()
    {
        // Set used to remove duplicates.
        Set<CMObjectClass> childClasses = new HashSet<CMObjectClass>();
        if (applicableRetentionRules != null)
        {
            childClasses.addAll(getRetentionObjectClasses(applicableRetentionRules));
        }
        if (isArchivalRequired())
        {
            childClasses.addAll(getObjectClasses().getArchivableVersionClasses());
        }
        // The set removes duplicates, so a class that comes from both a rule and the archivable
        // list appears only once.
        return childClasses.toArray(new CMObjectClass[childClasses.size()]);
    }

    /**
     * Get object classes for the given retention rules.
     * 
     * @param rules
     *            array of retention rules.
     * @return collection of object classes.
     */
    private Collection<CMObjectClass> getRetentionObjectClasses(CMRetentionRuleArray rules)
    {
        ArrayList<CMObjectClass> objectClasses = new ArrayList<CMObjectClass>(rules.getSize());
        for (int i = 0; i < rules.getSize(); i++)
        {
            CMRetentionRule rule = (CMRetentionRule) rules.getItem(i);
            objectClasses.add(rule.getObjectClass());
        }
        return objectClasses;
    }

    /**
     * Create the list of actions that are run on the filter set of archivable version objects. These actions include
     * filtering for on hold objects if another action cannot be performed without this check.
     * 
     * @return the list of actions.
     */
    private ArrayList<IContentObjectAction> createArchivalRunnableActions()
    {
        // Get archivable version classes that are not included in retention rules.
        ArrayList<CMObjectClass> archivableVersionClasses = new ArrayList<CMObjectClass>(
            getObjectClasses().getArchivableVersionClasses());
        // Classes with a retention rule are handled by the retention actions. Removing them here
        // keeps a version from being added to the archive workflow twice.
        if (applicableRetentionRules != null)
        {
            archivableVersionClasses.removeAll(getRetentionObjectClasses(applicableRetentionRules));
        }

        ArrayList<IContentObjectAction> archivalRunnableActions = new ArrayList<IContentObjectAction>();
        // One archive-workflow action instance is shared by the filters of all archivable classes.
        IContentObjectAction archivingRequiredVersionAction = new AddToWorkflowAction("archive",
            taskContext, getAddToWorkflowReporter());
        for (CMObjectClass archivableVersionClass : archivableVersionClasses)
        {
            // Create a filter for the version object class.
            IContentObjectSelectionRule versionSelectionRule = ruleFactory.createObjectClassSelectionRule(archivableVersionClass.getName());

            IContentFilter versionFilter = filterFactory.createFilterForRule(versionSelectionRule,
                taskContext);

            // The not-required action is null, so versions that are not archivable get no workflow
            // action here.
            archivalRunnableActions.add(createArchivableRunnableAction(archivableVersionClass, versionFilter,
                archivingRequiredVersionAction, null, getSkipAddToWorkflowReporter()));
        }
        return archivalRunnableActions;
    }

    /**
     * Get an action reporter that has a total message whose test ID is switched when there are no successes and no
     * failures.
     * 
     * @return the action reporter.
     */
    private IActionReporter getSkipAddToWorkflowReporter()
    {
        if (skipAddToworkflowReporter == null)
        {
            skipAddToworkflowReporter = new SkipActionReporter(taskContext.getTaskErrorReporter(),
                "cmTotalsSkipAddToFlowForCleanupMessage");
        }
        return skipAddToworkflowReporter;
    }

    /**
     * Get the default action progress reporter.
     * 
     * @return the action progress reporter.
     */
    private IActionReporter getAddToWorkflowReporter()
    {
        if (addToworkflowReporter == null)
        {
            addToworkflowReporter = new ActionReporter(taskContext.getTaskErrorReporter(),
                "cmTotalsAddToFlowForCleanupMessage");
        }
        return addToworkflowReporter;
    }

    /**
     * Create the list of actions that are run on filter sets of different output version objects whose retention rules
     * apply to specific object classes.
     * 
     * @return the list of actions.
     */
    private ArrayList<IContentObjectAction> createRetentionsAction()
    {
        ArrayList<IContentObjectAction> retentionsActions = new ArrayList<IContentObjectAction>();

        for (int i = 0; i < applicableRetentionRules.getSize(); i++)
        {
            CMRetentionRule rule = (CMRetentionRule) applicableRetentionRules.getItem(i);
            retentionsActions.add(createActionForRetentionRule(rule));
        }
        return retentionsActions;
    }

    /**
     * Create an action for the given retention rule. The retention rule is dependent on whether archival is required.
     * 
     * @param rule
     *            the retention rule.
     * @return the action.
     */
    private IContentObjectAction createActionForRetentionRule(CMRetentionRule rule)
    {
        CMObjectClass retentionRuleObjectClass = rule.getObjectClass();

        ArrayList<IContentObjectAction> retentionRuleActions = new ArrayList<IContentObjectAction>();
        // When archiving, a rule for a class that is not archivable produces an empty sequence.
        // initialize() already filters such rules out.
        if (isArchivalRequired())
        {
            if (retentionRuleObjectClass.isArchivableVersion())
            {
                // The keep filter passes true and the delete filter passes false to
                // createRetentionContentFilter, so one rule produces two filtered runs over
                // versions.
                retentionRuleActions.add(createRetentionArchiveAndKeepAction(rule));
                retentionRuleActions.add(createRetentionArchiveAndDeleteAction(rule));
            }
        }
        else
        {
            retentionRuleActions.add(createRetentionDeleteAction(rule));
        }
        return new SequenceAction(retentionRuleActions);
    }

    /**
     * Create a retention action that adds archivable versions to the archive workflow.
     * 
     * @param rule
     *            retention rule used to select versions that are archived and kept.
     * @return the action.
     */
    private IContentObjectAction createRetentionArchiveAndKeepAction(CMRetentionRule rule)
    {
        IContentObjectSelectionRule versionSelectionRule = ruleFactory.createRetentionSelectionRule(rule);
        IContentFilter versionFilter = filterFactory.createRetentionContentFilter(versionSelectionRule, true,
            taskContext);

        IContentObjectAction archivingRequiredVersionAction = new AddToWorkflowAction("archive",
            taskContext, getAddToWorkflowReporter());

        return createArchivableRunnableAction(rule.getObjectClass(), versionFilter,
            archivingRequiredVersionAction, null, getSkipAddToWorkflowReporter());
    }

    /**
     * Create a retention action that adds archivable versions to the archiving and delete workflow or adds other
     * versions to the delete workflow.
     * 
     * @param rule
     *            retention rule used to select versions that are archived and deleted or kept and deleted.
     * @return the action.
     */
    private IContentObjectAction createRetentionArchiveAndDeleteAction(CMRetentionRule rule)
    {
        IContentObjectSelectionRule versionSelectionRule = ruleFactory.createRetentionSelectionRule(rule);
        IContentFilter versionFilter = filterFactory.createRetentionContentFilter(versionSelectionRule, false,
            taskContext);

        IContentObjectAction archivingRequiredVersionAction = new AddToArchiveAndDeleteWorkflowAction(
            taskContext, getAddToWorkflowReporter());

        IContentObjectAction archivingNotRequiredVersionAction = new AddToDeleteWorkflowAction(taskContext,
            getAddToWorkflowReporter());

        return createArchivableRunnableAction(rule.getObjectClass(), versionFilter,
            archivingRequiredVersionAction, archivingNotRequiredVersionAction, getSkipAddToWorkflowReporter());
    }

    /**
     * Create an action that runs on versions objects according to whether they are considered to be archivable or not.
     * 
     * @param versionObjectClass
     *            the object class of the version objects.
     * @param versionFilter
     *            the filter that gets the version objects.
     * @param archivingRequiredVersionAction
     *            an action that is performed on a version that can be archived (for example, add the version to a
     *            workflow).
     * @param archivingNotRequiredVersionAction
     *            an action that is performed on a version that is not configured to be archived (for example, add the
     *            version to a workflow).
     * @param actionReporter
     *            an action reporter used by the ArchivableRunnableAction.
     * @return the action
     */
    private IContentObjectAction createArchivableRunnableAction(CMObjectClass versionObjectClass,
        IContentFilter versionFilter, IContentObjectAction archivingRequiredVersionAction,
        IContentObjectAction archivingNotRequiredVersionAction, IActionReporter actionReporter)
    {
        // A new OnHoldAction is created per call, because its last-object flags are per-instance
        // state.
        IOnHoldAction archivableClassObjectAction = new OnHoldAction(taskContext, getOnHoldReporter());

        // Create action to check objects for on hold.
        ArrayList<CMObjectClass> archivableClasses = getObjectClasses().getArchivableClasses();
        // The on-hold check runs on each version's descendants of any archivable class.
        IContentObjectSelectionRule archivableClassesSelectionRule = ruleFactory.createObjectClassSelectionRule(ruleFactory.objectClassesListToNamesArray(archivableClasses));
        IContentFilter archivableDescendantClassesFilter = filterFactory.createFilterForRule(
            archivableClassesSelectionRule, taskContext);

        IArchivableVersionAction versionAction = new ArchivableVersionAction(
            archivableDescendantClassesFilter, archivableClassObjectAction);

        // Filter the versions and run the version action on the archivable descendants of each one.
        return new ArchivableRunnableAction(versionFilter, versionAction, versionObjectClass, taskContext,
            archivingRequiredVersionAction, archivingNotRequiredVersionAction, actionReporter);
    }

    private IActionReporter getOnHoldReporter()
    {
        if (onHoldReporter == null)
        {
            onHoldReporter = new ActionReporter(taskContext.getTaskErrorReporter(), "cmTotalArchiveStatusMessage");
        }
        return onHoldReporter;
    }

    /**
     * Create a retention action that adds the versions selected by the retention rule to the delete workflow when
     * archival is not required.
     * 
     * @param rule
     *            retention rule that selects the versions to be deleted.
     * @return the action.
     */
    private IContentObjectAction createRetentionDeleteAction(CMRetentionRule rule)
    {
        IContentObjectAction versionAction = new AddToDeleteWorkflowAction(taskContext, getAddToWorkflowReporter());
        IContentObjectSelectionRule versionSelectionRule = ruleFactory.createRetentionSelectionRule(rule);

        IContentFilter versionFilter = filterFactory.createRetentionContentFilter(versionSelectionRule, false,
            taskContext);

        // Delete-only runs keep going past per-version errors and do no on-hold check.
        DescendantsAction retentionDeleteAction = new KeepGoingDescendantsAction(versionFilter, versionAction,
            taskContext.getTaskErrorReporter());
        return retentionDeleteAction;
    }

    /**
     * Get the object class information object.
     * 
     * @return the object class information object.
     */
    protected ICMObjectClasses getObjectClasses()
    {
        return taskContext.getStoreWithLockManager().getStore().getObjectClasses();
    }

}
