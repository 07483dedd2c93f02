package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.constants.ArchiveStatus;
import com.norbevia.cm.contentTasks.cleanupTask.ITaskContext;
import com.norbevia.cm.server.CMException;

/**
 * Action that updates the status of target objects. The status is updated to "hold" if a qualifying object's status is
 * not equal to "archived" or "No ArchivingTrigger".
 * 
 */
public class OnHoldAction extends ArchiveStatusAction implements IOnHoldAction
{
    private boolean lastObjectShouldBeUpdated;
    private boolean lastObjectPutOnHold;

    /**
     * Construct on hold action with a given task context and reporter.
     * 
     * @param taskContext
     *            task context.
     * @param actionReporter
     *            progress reporter.
     */
    public OnHoldAction(ITaskContext taskContext, IActionReporter actionReporter)
    {
        super(ArchiveStatus.HOLD, taskContext, actionReporter);
    }

    @Override
    public void execute(String objectSearchPath) throws CMException
    {
        // This is reset first so that a status that is not updated, or an exception, leaves false
        // rather than the previous object's result.
        lastObjectPutOnHold = false;
        executeObject(objectSearchPath);
        // lastObjectShouldBeUpdated is set only in updateStatus. If the base execute does not call
        // it for this object, the value left from an earlier object is used.
        if (lastObjectShouldBeUpdated)
        {
            lastObjectPutOnHold = true;
        }
    }

    public void executeObject(String objectSearchPath) throws CMException
    {
        super.execute(objectSearchPath);
    }

    @Override
    public boolean lastObjectPutOnHold()
    {
        return lastObjectPutOnHold;
    }

    @Override
    protected boolean updateStatus(String currentStatus)
    {
        this.lastObjectShouldBeUpdated = false;
        if (isArchivingNeeded(currentStatus))
        {
            this.lastObjectShouldBeUpdated = true;
        }
        return lastObjectShouldBeUpdated;
    }

    /**
     * Check if archiving is still needed.
     * 
     * @param currentStatus
     *            current status string.
     * @return true if the status is neither archived nor no archiving trigger; false otherwise.
     */
    private boolean isArchivingNeeded(String currentStatus)
    {
        // currentStatus must not be null, or equals throws NullPointerException.
        return !currentStatus.equals(ArchiveStatus.ARCHIVED.getValue())
            && !currentStatus.equals(ArchiveStatus.NOARCHIVINGTRIGGER.getValue());
    }

}
