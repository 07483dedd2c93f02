/*
 * Registers a notification observer under the name synchromesh. It uses a queue capacity from
 * advanced settings, a queue-full message key, the synchromesh subscription filter and its own
 * trace logger.
 */
package com.norbevia.cm.synchromesh.notification;

import com.norbevia.cm.search.indexing.TraceLogger;
import com.norbevia.cm.search.notification.IndexingObserver;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.synchromesh.task.SynchromeshSubscriptionChecker;

public class SynchromeshObserver extends IndexingObserver {

    public SynchromeshObserver() {
        super("synchromesh", AdvancedSettings.SYNCHROMESH_MAXNOTIFICATIONQUEUECAPACITY, "cmSynchromeshNotificationQueueIsFull", new SynchromeshSubscriptionChecker(), new TraceLogger("Trace.CM.SYNCHROMESH"));
    }
}
