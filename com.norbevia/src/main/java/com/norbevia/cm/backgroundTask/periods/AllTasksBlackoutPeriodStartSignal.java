package com.norbevia.cm.backgroundTask.periods;

import com.norbevia.cm.backgroundTask.BackgroundTasksManager;
import com.norbevia.cm.backgroundTask.IBackgroundTasksManager;
import com.norbevia.cm.server.CMException;

/**
 * Signal to mark start of blackout period for all tasks.
 *
 */
public class AllTasksBlackoutPeriodStartSignal implements Runnable {
    private IBackgroundTasksManager manager;

    /**
     * Creates signal for start of blackout period for all tasks
     */
    public AllTasksBlackoutPeriodStartSignal() {
        // Binds to the shared manager at construction time.
        this(BackgroundTasksManager.getManager());
    }

    /**
     * Creates signal for start of blackout period for all tasks
     * @param manager related manager.
     */
    public AllTasksBlackoutPeriodStartSignal(IBackgroundTasksManager manager) {
        this.manager = manager;
    }

    /**
     * Executes signal and starts blackout period for all tasks.
     */
    public void run() {
        try {
            // A CMException is swallowed so the weekly signal that wraps this still reschedules
            // itself.
            manager.startBlackoutPeriod();
        } catch (CMException e) {
        }
    }
}
