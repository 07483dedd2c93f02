/*
 * Wraps an on-hold action and records whether any object it handled through
 * executeActionOnDescendant was put on hold. Once the flag is set it stays set until the next
 * execute resets it, so lastVersionShouldBeArchived reports on one run.
 */
package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.contentTasks.cleanupTask.IContentFilter;
import com.norbevia.cm.server.CMException;

public class ArchivableVersionAction extends DescendantsAction implements IArchivableVersionAction
{
    private IOnHoldAction descendantAction;
    private boolean lastVersionShouldBeArchived;
    
    public ArchivableVersionAction(IContentFilter filter, IOnHoldAction action)
    {
        super(filter);
        descendantAction = action;
        lastVersionShouldBeArchived = false;
    }

    public void execute(String objectSearchPath) throws CMException
    {
        // The reset comes before the inherited execute, so a hold seen in an earlier run cannot
        // leak into this run's answer.
        lastVersionShouldBeArchived = false;
        super.execute(objectSearchPath);
    }
    
    @Override
    protected void executeActionOnDescendant(String objectSearchPath) throws CMException
    {
        descendantAction.execute(objectSearchPath);
        if (descendantAction.lastObjectPutOnHold())
        {
            lastVersionShouldBeArchived = true;
        }
    }

    public boolean lastVersionShouldBeArchived()
    {
        return lastVersionShouldBeArchived;
    }
    
}
