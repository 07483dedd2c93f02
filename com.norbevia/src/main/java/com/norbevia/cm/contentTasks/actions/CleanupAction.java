/*
 * Releases the per-object values held in an archival task's data descriptor once they have been
 * used, then empties the descriptor. Values implementing ICleanable are cleaned and DataObject
 * values are released; null and other values are skipped. A context that is not an
 * ArchivalTaskContext is rejected with IllegalStateException.
 */
package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.archiving.ICleanable;
import com.norbevia.cm.contentTasks.cleanupTask.ArchivalTaskContext;
import com.norbevia.cm.contentTasks.cleanupTask.ITaskContext;
import com.norbevia.cm.contentTasks.cleanupTask.TaskContext;
import com.norbevia.cm.repositoryPluginAPI.DataObject;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptorProperty;
import com.norbevia.cm.server.CMException;

public class CleanupAction extends TaskObjectAction
{
    public CleanupAction(ITaskContext taskContext)
    {
        super(taskContext);
    }

    public void execute(String objectSearchPath) throws CMException
    {
        TaskContext taskContext = getTaskContext();
        if (taskContext instanceof ArchivalTaskContext)
        {
            ArchivalTaskContext archiveTaskContext = (ArchivalTaskContext) taskContext;
            IDataDescriptor dataDescriptor = archiveTaskContext.getDataDescriptor();
            for (IDataDescriptorProperty dataDescriptorProperty : dataDescriptor.getProperties())
            {
                Object value = dataDescriptorProperty.getValue();
                // Clean up cleanable property values and release data objects.
                if (value == null)
                {
                    continue;
                }

                // ICleanable is checked first, so a value that is both ICleanable and a DataObject
                // is cleaned but not released.
                if (value instanceof ICleanable)
                {
                    ((ICleanable) value).clean();
                }
                else if (value instanceof DataObject)
                {
                    ((DataObject) value).release();
                }
            }
            // Clearing comes after the loop, so every value is cleaned or released before the
            // descriptor drops its reference to it.
            dataDescriptor.clearProperties();
        }
        else
        {
            // This action only works with an ArchivalTaskContext.
            throw new IllegalStateException("TaskContext must be of type ArchivalTaskContext"); //$NON-NLS-1$
        }

    }
}
