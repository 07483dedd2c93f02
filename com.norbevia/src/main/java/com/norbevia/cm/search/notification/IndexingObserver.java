/*
 * Receives change notifications, filters them, and puts indexing work items on the queue manager
 * under one workflow, timing each accepted item with a Prometheus summary. initialize must run
 * first: it starts the queue manager if it is not running and caches the name of the workflow's
 * first queue, which the capacity check and queue cleaning later read. Each accepted notification
 * is handled under a fresh execution context, and the caller's context is restored afterwards.
 * Disabling the observer drops later notifications and empties the queue. When the queue holds
 * more available items than the capacity, the item is dropped and a queue-full trace is written,
 * at most about once a minute.
 */
package com.norbevia.cm.search.notification;

import com.norbevia.cm.backgroundTaskPluginAPI.CMQueueItemState;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueManager;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.notification.Notification;
import com.norbevia.cm.notification.NotificationObserver;
import com.norbevia.cm.notification.Subscription;
import com.norbevia.cm.queues.CMIndexQueueData;
import com.norbevia.cm.queues.CMQueueManager;
import com.norbevia.cm.search.indexing.IndexingSubscriptionChecker;
import com.norbevia.cm.search.indexing.SubscriptionChecker;
import com.norbevia.cm.search.indexing.TraceLogger;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreUnexpected;

import io.prometheus.client.Summary;

import java.util.ArrayList;
import java.util.Map;

public class IndexingObserver implements NotificationObserver {

    /**
     * Throttle window for the queue-full trace in shouldLogQueueError.
     */
    private static final long ONE_MINUTE_IN_MILLIS = 60000;

    /**
     * Read first in addNotification and written by enable; while false, every notification is
     * ignored before the subscription check.
     */
    public boolean notificationsEnabled = true;

    /**
     * Set only by initialize; stays null if initialize was not called or threw before
     * getFirstQueueName returned.
     */
    private String indexQueueName;
    /**
     * Static, so the queue-full throttle is shared by all observers; it starts at 0, so the first
     * full-queue event always logs, because now - 0 exceeds 60000.
     */
    private static long lastTimeErrorWasLogged;

    /**
     * Times the whole enqueue path of a notification that passed both filters, including the copy
     * or move store lookups and the queue size query.
     */
    private static final Summary NOTIFICATION_ADD_SUMMARY = Summary.build()
        .name("p2pd_cm_index_notification_enqueue_time")
        .help("summary of time taken adding to the indexing notification queue").register();

    private final String workflow;
    private final int queueCapacity;
    private final String queueFullErrorCode;
    private final SubscriptionChecker subscriptionChecker;
    private final TraceLogger logger;

    /**
     * Default wiring: the "searchIndex" workflow, the capacity from advanced settings and the
     * cmSearchNotificationQueueIsFull trace code.
     */
    public IndexingObserver() {
        this("searchIndex",
            AdvancedSettings.INDEX_MAXNOTIFICATIONQUEUECAPACITY,
            "cmSearchNotificationQueueIsFull",
            new IndexingSubscriptionChecker(),
            new TraceLogger());
    }

    /**
     * Lets subclasses supply another workflow, capacity, trace code, subscription checker and
     * logger.
     */
    protected IndexingObserver(String workflow,
                               int queueCapacity,
                               String queueFullErrorCode,
                               SubscriptionChecker subscriptionChecker,
                               TraceLogger logger) {
        this.workflow = workflow;
        this.queueCapacity = queueCapacity;
        this.queueFullErrorCode = queueFullErrorCode;
        this.subscriptionChecker = subscriptionChecker;
        this.logger = logger;
    }

    @Override
    public void initialize(Subscription subscription) {
        ICMQueueManager queueManager = getQueueManager();
        try {
            // start is skipped when the manager already runs, so calling initialize again does not
            // restart it.
            if (!queueManager.isStarted()) {
                queueManager.start();
            }
            this.indexQueueName = queueManager.getFirstQueueName(workflow);
        } catch (Throwable t) {
            CMIndications.logThrowable(t);
        }
    }

    @Override
    public void enable(boolean enable) {
        notificationsEnabled = enable;
        // Only disabling touches the queue: pending items are removed, and enabling again does not
        // restore them.
        if (!enable) {
            cleanIndexQueue();
        }
    }

    @Override
    public void addNotification(Notification notification) {
        if (!notificationsEnabled) {
            return;
        }

        // Notifications the checker rejects are dropped before the timer starts, so they do not
        // appear in the summary.
        if (!subscriptionChecker.isSubscribed(notification)) {
            return;
        }

        Summary.Timer addTimer = null;
        try {
            addTimer = NOTIFICATION_ADD_SUMMARY.startTimer();

            reallyAddNotification(notification);
        } finally {
            addTimer.close();
        }
    }

    /**
     * Runs the work in its own execution context: it builds the queue item from the operation and
     * object class, adds the changed properties for updates, drops copies and moves that touch no
     * object in the notification's store, and enqueues everything else. Any Throwable is logged,
     * never passed to the caller.
     */
    private void reallyAddNotification(Notification notification) {
        CMExecutionContext origContext = null;

        // Remembers the caller's context, or null when the thread had none, for restoring in the
        // finally block.
        if (CMExecutionContext.hasContext()) {
            origContext = CMExecutionContext.get();
        }
        // getStore reads CMExecutionContext.get(), so every store call below uses this new
        // context, not the caller's.
        CMExecutionContext.set(new CMExecutionContext());

        CMIndexQueueData data = new CMIndexQueueData(notification.getOperation());
        data.setObjectClass(notification.getObjectClass().toString());

        try {
            // Operations other than update, copy and move reach queueNotification with only the
            // operation and object class set.
            if (notification.getOperation() == "update") {
                setForUpdate(notification, data);
            } else if (notification.getOperation() == "copy") {
                if (!isCopied(notification)) {
                    return;
                }
            } else if (notification.getOperation() == "move") {
                if (!isMoved(notification)) {
                    return;
                }
            }
            queueNotification(notification, data);
        } catch (Throwable t) {
            CMIndications.logThrowable(t);
        } finally {
            // The temporary context is torn down before the original is set back; with no
            // original, null is set.
            if (CMExecutionContext.hasContext()) {
                CMExecutionContext.tearDown();
            }
            CMExecutionContext.set(origContext);
        }
    }

    private void queueNotification(Notification notification, CMIndexQueueData data) throws CMException, CMStoreNotAvailable, CMStoreUnexpected {
        ICMQueueManager queueManager = getQueueManager();
        CMStore store = getStore();
        // Full means more available items than the capacity: with a capacity of 1000 and 1000
        // available items, one more item is still added, and the next one is dropped.
        if (isNofiticationQueueFull(queueManager, store)) {
            logNotificationQueueError();
        } else {
            addToNotificationQueue(queueManager, store, notification, data);
        }
    }

    private void logNotificationQueueError() {
        if (shouldLogQueueError()) {
            CMIndications.CMTrace(queueFullErrorCode);
        }
    }

    /**
     * Worked example: with the last log at 120000, a call at 150000 sees 30000 and returns false;
     * a call at 180001 sees 60001, records 180001 and returns true.
     */
    private boolean shouldLogQueueError() {
        long now = System.currentTimeMillis();
        if ((now - lastTimeErrorWasLogged) > ONE_MINUTE_IN_MILLIS) {
            lastTimeErrorWasLogged = now;
            return true;
        }
        return false;
    }

    private boolean isNofiticationQueueFull(ICMQueueManager queueManager, CMStore store) throws CMException {
        return getNotificationQueueSize(queueManager, store) > queueCapacity;
    }

    private int getNotificationQueueSize(ICMQueueManager queueManager, CMStore store) throws CMException {
        // Only items in the AVAILABLE state count toward the capacity.
        return queueManager.getQueueSize(store, indexQueueName, CMQueueItemState.AVAILABLE);
    }

    private void addToNotificationQueue(ICMQueueManager queueManager, CMStore store, Notification notification, CMIndexQueueData data) throws CMException {
        // The item is put under the notification's store ID and the workflow name, not the cached
        // queue name, and is logged only after put returns.
        String storeID = notification.getStoreID();
        queueManager.put(store, storeID, workflow, data);
        log(storeID, data);
    }

    private void setForUpdate(Notification notification, CMIndexQueueData data) {
        Map<String, Object> additional = notification.getAdditionalParameters();
        // Absent updateProperties leaves the item's properties null, and the log line then omits
        // them.
        String updateProperties = (String) additional.get("updateProperties");
        data.setProperties(updateProperties);
    }

    private boolean isCopied(Notification notification) {
        return isAffectedObject(notification, "copiedObjects");
    }

    private boolean isMoved(Notification notification) {
        return isAffectedObject(notification, "movedObjects");
    }

    /**
     * Looks up the owning store of each ID in the named int array and returns true on the first
     * one whose store ID equals the notification's. A failed lookup for one ID is logged and the
     * loop moves on; an empty array gives false.
     */
    private boolean isAffectedObject(Notification notification, String paramName) {
        Map<String, Object> additional = notification.getAdditionalParameters();
        int[] ids = (int[]) additional.get(paramName);
        String storeID = notification.getStoreID();
        for (int i = 0; i < ids.length; ++i) {
            try {
                String objStoreId = getStore().getObjectStoreID(ids[i]);
                if (!objStoreId.equals(storeID)) {
                    continue;
                }
                return true;
            } catch (Throwable t) {
                CMIndications.logThrowable(t);
            }
        }
        return false;
    }

    private void log(String storeId, CMIndexQueueData data) {
        // The message is built only when info logging is on, as "CM.IndexingObserver: <operation>
        // <class> <storeId> [properties]".
        if (logger.isInfoEnabled()) {
            StringBuffer sb = new StringBuffer();
            sb.append("CM.IndexingObserver: ");
            sb.append(data.getOperation()).append(" ");
            sb.append(data.getObjectClass()).append(" ");
            sb.append(storeId).append(" ");
            String props = data.getProperties();
            if (props != null) {
                sb.append(data.getProperties());
            }
            logger.info(sb.toString());
        }
    }

    private void cleanIndexQueue() {
        ICMQueueManager queueManager = getQueueManager();
        try {
            queueManager.cleanQueue(getStore(), indexQueueName);
            // The success message is written only after cleanQueue returns; failures are logged
            // instead.
            this.logger.logInfo("CM.IndexingObserver: Notification queue cleaned!");
        } catch (Throwable t) {
            CMIndications.logThrowable(t);
        }
    }

    /**
     * Overridable hook; it needs a current execution context, which reallyAddNotification
     * supplies.
     */
    protected CMStore getStore() throws CMStoreNotAvailable, CMStoreUnexpected {
        return CMExecutionContext.get().getStore();
    }

    /**
     * Overridable hook for supplying another queue manager.
     */
    protected ICMQueueManager getQueueManager() {
        return CMQueueManager.getManager();
    }

    @Override
    public void addNotifications(ArrayList<Notification> notifications) {
        // Each notification passes through the same enable, subscription and capacity checks on
        // its own.
        for (Notification notification : notifications) {
            addNotification(notification);
        }
    }
}
