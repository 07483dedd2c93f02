package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.diagnostics.Timer;
import com.norbevia.cm.repositoryPluginAPI.IRepositoryTimer;

/**
 * Lets a repository plugin time its calls into a diagnostics timer.
 */
public class RepositoryTimer implements IRepositoryTimer
{
    /**
     * Holds no state of its own; start and stop go straight to the wrapped timer.
     */
    private final Timer timer;

    public RepositoryTimer(Timer timer)
    {
        this.timer = timer;
    }

    @Override
    public void start()
    {
        timer.start();
    }

    @Override
    public void stop()
    {
        timer.stop();
    }
}
