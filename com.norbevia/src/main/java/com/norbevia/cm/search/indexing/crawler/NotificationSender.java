/*
 * Queues crawler notifications for the search index task, backing off while that task's queue is
 * too full. initialize must run first to set the store, threshold and delay, and to resolve the
 * queue name used for size checks. send then waits until at most the threshold number of items are
 * AVAILABLE, and puts each notification on the searchIndex queue.
 */
package com.norbevia.cm.search.indexing.crawler;

import com.norbevia.cm.backgroundTask.BackgroundTasksManager;
import com.norbevia.cm.backgroundTask.IBackgroundTasksManager;
import com.norbevia.cm.backgroundTaskPluginAPI.CMQueueItemState;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskExectutionContext;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueManager;
import com.norbevia.cm.queues.CMIndexQueueData;
import com.norbevia.cm.queues.CMQueueManager;
import com.norbevia.cm.search.indexing.TraceLogger;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreUnexpected;

import java.util.List;

public class NotificationSender {
    private static final String BACKGROUND_TASK_NAME = "indexTask";

    private final TraceLogger logger;
    private final IBackgroundTasksManager taskMgr;
    private final ICMQueueManager queueManager;

    private String queueName;
    private CMStore store;
    private int throttlingThreshold;
    private long throttlingDelayInMillis;

    public NotificationSender() {
        this(
            BackgroundTasksManager.getManager(),
            CMQueueManager.getManager(),
            new TraceLogger("Trace.CM.CRAWLER"));
    }

    protected NotificationSender(
            IBackgroundTasksManager taskMgr,
            ICMQueueManager queueManager,
            TraceLogger logger) {
        this.logger = logger;
        this.taskMgr = taskMgr;
        this.queueManager = queueManager;
    }

    public void initialize(
            IBackgroundTaskExectutionContext context,
            int throttlingThreshold,
            long throttlingDelayInMillis) throws CMStoreNotAvailable, CMStoreUnexpected {
        store = context.getStore();
        this.throttlingThreshold = throttlingThreshold;
        this.throttlingDelayInMillis = throttlingDelayInMillis;

        queueName = queueManager.getFirstQueueName("searchIndex");
    }

    /**
     * The threshold is checked once per batch, not per item, so the queue can exceed it by up to a
     * batch: with threshold 500, a queue of 620 waits, 480 proceeds, and sending 300 then leaves
     * 780.
     */
    public void send(List<CrawlerNotification> notifications) throws CMException, InterruptedException {
        throttleIfNeeded();
        for (CrawlerNotification notification : notifications) {
            send(notification);
        }
    }

    private void throttleIfNeeded() throws CMException, InterruptedException {
        // Each wait round calls ensureTaskIsRunning for indexTask before sleeping; the loop has no
        // bound other than the queue draining or an interrupt.
        while (isBackgroundTaskTooBusy()) {
            logBackingOffMessage();
            taskMgr.ensureTaskIsRunning(BACKGROUND_TASK_NAME);
            Thread.sleep(throttlingDelayInMillis);
        }
    }

    private void logBackingOffMessage() throws CMException {
        // The queue size is queried again for the message, so it may differ from the value that
        // triggered the wait.
        if (logger.isInfoEnabled()) {
            logger.logInfo(
                "Crawler is backing off because the background task is too busy. "
                + "There are currently "
                + getQueueSize()
                + " items in the notification queue.");
        }
    }

    private boolean isBackgroundTaskTooBusy() throws CMException {
        return getQueueSize() > throttlingThreshold;
    }

    private int getQueueSize() throws CMException {
        return queueManager.getQueueSize(store, queueName, CMQueueItemState.AVAILABLE);
    }

    private void send(CrawlerNotification notification) throws CMException {
        // Only the operation name, object class and store ID travel with the queue item.
        CMIndexQueueData data = new CMIndexQueueData(notification.getOperation().toString());
        data.setObjectClass(notification.getObjectClassName());
        queueManager.put(store, notification.getStoreId(), "searchIndex", data);
    }

    String getQueueName() {
        return queueName;
    }

    CMStore getStore() {
        return store;
    }
}
