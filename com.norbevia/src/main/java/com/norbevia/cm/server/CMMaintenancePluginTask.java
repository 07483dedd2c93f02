/*
 * Base for maintenance tasks: subclasses must implement invoke, and may override the empty
 * initialize and terminate hooks.
 */
package com.norbevia.cm.server;

public abstract class CMMaintenancePluginTask
{
    /**
     * Does nothing by default, so the data is ignored unless a subclass overrides this.
     */
    public void initialize( CMMaintenanceTaskData data )
    {
    }

    /**
     * Perform hub Maintenance
     *
     * @throws CMException
     */
    public abstract void invoke() throws CMException;

    /**
     * Empty by default; override to release whatever the subclass set up.
     */
    public void terminate()
    {
    }
}
