package com.norbevia.cm.backgroundTask.periods;

import com.norbevia.cm.backgroundTask.BackgroundTasksManager;
import com.norbevia.cm.backgroundTask.IBackgroundTasksManager;
import com.norbevia.cm.server.CMException;

/**
 * Signal to mark stop of blackout period for all tasks.
 *
 */
public class AllTasksBlackoutPeriodStopSignal implements Runnable {
    private IBackgroundTasksManager manager;

    /**
     * Creates signal for stop of blackout period for all tasks
     */
    public AllTasksBlackoutPeriodStopSignal() {
        // Binds to the shared manager at construction time.
        this(BackgroundTasksManager.getManager());
    }

    /**
     * Creates signal for stop of blackout period for all tasks
     * @param manager related manager.
     */
    public AllTasksBlackoutPeriodStopSignal(IBackgroundTasksManager manager) {
        this.manager = manager;
    }

    /**
     * Executes signal and stops blackout period for all tasks.
     */
    public void run() {
        try {
            // A CMException is swallowed so the weekly signal that wraps this still reschedules
            // itself.
            manager.stopBlackoutPeriod();
        } catch (CMException e) {
        }
    }
}
