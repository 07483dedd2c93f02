/*
 * Counts the successful and failed document externalizations that callers report, derives success
 * and failure fractions from those counts, and stamps each figure with the time it was last set.
 * Every change goes through an update helper that also puts an attribute-change notification on
 * the shared MBeanNotificationQueue, whose own thread delivers it. reportSuccess, reportFailure
 * and reset hold updateToken, so a count and both fractions change as one step. The queued pending
 * and failed counts are not stored; each read fetches them from the status of the "archiveQueue"
 * queue.
 */
package com.norbevia.perfMonitor.jmx;

import com.norbevia.cm.backgroundTaskPluginAPI.CMQueueItemState;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueManager;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueStatus;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueStatusInfo;
import com.norbevia.cm.dbstore.CMDbStoreFactory;
import com.norbevia.cm.queues.CMQueueManager;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.pogo.monitoring.CounterMbeanInterface;

import java.util.Date;
import java.util.List;

/**
 * 
 * ExternalizedDocument metrics. Provides information about externalize document
 * processing.
 * 
 * 
 */
public class ExternalizedDocumentMetrics implements
        ExternalizedDocumentMetricsMBean, CounterMbeanInterface {

    /**
     * Attribute names used in change notifications; each matches the name of its MBean getter
     * without the "get" prefix.
     */
    private static final String NUMBEROFFAILEDEXTERNALIZEDDOCUMENTS = "NumberOfFailedExternalizedDocuments";
    private static final String SUCCESSFULEXTERNALIZEDDOCUMENTSPERCENT = "SuccessfulExternalizedDocumentsPercent";
    private static final String FAILEDEXTERNALIZEDDOCUMENTSPERCENT = "FailedExternalizedDocumentsPercent";
    private static final String NUMBEROFSUCCESSFULEXTERNALIZEDDOCUMENTS = "NumberOfSuccessfulExternalizedDocuments";

    /**
     * The "percent" figures are held as fractions from 0.0 to 1.0, so 3 successes and 1 failure
     * give 0.75 and 0.25.
     */
    private static final double ONE_HUNDRED_PERCENT = 1.0;
    private static final double ZERO_PERCENT = 0.0;

    private final Object updateToken = new Object();

    private long totalNumberOfFailed;
    /**
     * These Date objects are changed in place with setTime, so the same instance handed out by a
     * getter shows later updates.
     */
    private Date numberOfFailedExternalizedDocumentsLastUpdateTime = new Date();
    private long totalNumberOfSuccess;
    private Date numberOfSuccessfulExternalizedDocumentsLastUpdateTime = new Date();
    private double percentSuccess = ONE_HUNDRED_PERCENT; // Start with 100%
    private Date successfulExternalizedDocumentsPercentLastUpdateTime = new Date();
    private double percentFailed = ZERO_PERCENT;
    private Date failedExternalizedDocumentsPercentLastUpdateTime = new Date();
    private Date lastExternalizedDocumentResetTime = new Date();

    private static ExternalizedDocumentMetrics sharedExternalizedDocumentMetricsInstance = new ExternalizedDocumentMetrics(
            "externalizedDocument");
    private final String name;

    public ExternalizedDocumentMetrics(String name) {
        super();
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public double getFailedExternalizedDocumentsPercent() {
        return percentFailed;
    }

    public long getNumberOfFailedExternalizedDocuments() {
        return totalNumberOfFailed;
    }

    public long getNumberOfSuccessfulExternalizedDocuments() {
        return totalNumberOfSuccess;
    }

    public double getSuccessfulExternalizedDocumentsPercent() {
        return percentSuccess;
    }

    public long getQueuedPendingExternalizedDocuments() {
        return getQueuedExternalizedDocuments(CMQueueItemState.AVAILABLE);
    }

    public long getQueuedFailedExternalizedDocuments() {
        return getQueuedExternalizedDocuments(CMQueueItemState.FAILED);
    }

    /**
     * Fetches the manager before the try block, so a failure there is not wrapped. Any status
     * entry whose state equals the requested one overwrites count, so with several matching
     * entries the last one wins; with none the result is 0. A CMException is rethrown unchecked,
     * and the store is released in finally only if it was obtained.
     */
    private long getQueuedExternalizedDocuments(final CMQueueItemState state) {
        final ICMQueueManager manager = getCMQueueManager();
        long count = 0L;

        CMStore store = null;
        try {
            
            store = getCMStore();            
            ICMQueueStatus status = manager.getStatus(store,
                    "archiveQueue");
            List<ICMQueueStatusInfo> statusList = status
                    .getStatus(store);
            for (ICMQueueStatusInfo icmQueueStatusInfo : statusList) {
                if (icmQueueStatusInfo.getState().equals(state)) {
                    count = icmQueueStatusInfo.getCount();
                }
            }
        } catch (CMException e) {
            throw new RuntimeException(e);
        } finally {
            if (store != null) {
                store.release();
            }
        }

        return count;
    }

   
    /**
     * Package-private hooks for the queue manager and store; a subclass in this package can
     * override them.
     */
    ICMQueueManager getCMQueueManager() {
        return CMQueueManager.getManager();
    }

    CMStore getCMStore() {
        return CMDbStoreFactory.getStore();
    }

    /**
     * Sets both fractions directly because updatePercents skips them at zero attempts. Each of the
     * four updates queues its own notification, even when the value does not change.
     */
    public void reset() {
        synchronized (updateToken) {
            updateNumberOfSuccesses(0);
            updateNumberOfFailures(0);
            updatePercentSuccess(ONE_HUNDRED_PERCENT);
            updatePercentFailure(ZERO_PERCENT);
            lastExternalizedDocumentResetTime.setTime(getCurrentMilliseconds());
        }
    }

    public Date getFailedExternalizedDocumentsPercentLastUpdateTime() {
        return failedExternalizedDocumentsPercentLastUpdateTime;
    }

    public Date getNumberOfFailedExternalizedDocumentsLastUpdateTime() {
        return numberOfFailedExternalizedDocumentsLastUpdateTime;
    }

    public Date getNumberOfSuccessfulExternalizedDocumentsLastUpdateTime() {
        return numberOfSuccessfulExternalizedDocumentsLastUpdateTime;
    }

    public Date getSuccessfulExternalizedDocumentsPercentLastUpdateTime() {
        return successfulExternalizedDocumentsPercentLastUpdateTime;
    }

    public Date getLastExternalizedDocumentResetTime() {
        return lastExternalizedDocumentResetTime;
    }

    public static ExternalizedDocumentMetrics getSharedInstance() {
        return sharedExternalizedDocumentMetricsInstance;
    }

    /**
     * Increments the count and recomputes both fractions under updateToken, so a reader holding
     * that lock never sees a count without its matching fractions.
     */
    public void reportSuccess() {
        synchronized (updateToken) {
            updateNumberOfSuccesses(totalNumberOfSuccess + 1);
            updatePercents();
        }
    }

    public void reportFailure() {
        synchronized (updateToken) {
            updateNumberOfFailures(totalNumberOfFailed + 1);
            updatePercents();
        }
    }

    /**
     * With zero attempts the fractions are left as they are, which avoids dividing by zero.
     * Example: 2 successes and 2 failures give successRate 0.5 and failureRate 0.5.
     */
    private synchronized void updatePercents() {
        long totalAttempts = totalNumberOfFailed + totalNumberOfSuccess;
        if (totalAttempts > 0) {
            double successRate = (double) totalNumberOfSuccess / totalAttempts;
            double failureRate = (double) totalNumberOfFailed / totalAttempts;
            updatePercentSuccess(successRate);
            updatePercentFailure(failureRate);
        }

    }

    /**
     * Each updater follows the same pattern: keep the old value, assign the new one, stamp the
     * time, then queue a notification carrying both values.
     */
    private void updateNumberOfSuccesses(long newValue) {
        long oldValue = totalNumberOfSuccess;
        totalNumberOfSuccess = newValue;
        numberOfSuccessfulExternalizedDocumentsLastUpdateTime
                .setTime(getCurrentMilliseconds());
        sendChangeNotification(NUMBEROFSUCCESSFULEXTERNALIZEDDOCUMENTS,
                oldValue, totalNumberOfSuccess);
    }

    private void updateNumberOfFailures(long newValue) {
        long oldValue = totalNumberOfFailed;
        totalNumberOfFailed = newValue;
        numberOfFailedExternalizedDocumentsLastUpdateTime
                .setTime(getCurrentMilliseconds());
        sendChangeNotification(NUMBEROFFAILEDEXTERNALIZEDDOCUMENTS, oldValue,
                totalNumberOfFailed);

    }

    private void updatePercentSuccess(double newValue) {
        double oldValue = percentSuccess;
        percentSuccess = newValue;
        successfulExternalizedDocumentsPercentLastUpdateTime
                .setTime(getCurrentMilliseconds());
        sendChangeNotification(SUCCESSFULEXTERNALIZEDDOCUMENTSPERCENT,
                oldValue, percentSuccess);
    }

    private void updatePercentFailure(double newValue) {
        double oldValue = percentFailed;
        percentFailed = newValue;
        failedExternalizedDocumentsPercentLastUpdateTime
                .setTime(getCurrentMilliseconds());
        sendChangeNotification(FAILEDEXTERNALIZEDDOCUMENTSPERCENT, oldValue,
                percentFailed);
    }

    /**
     * Protected so a subclass can supply its own time for the update stamps.
     */
    protected long getCurrentMilliseconds() {
        return System.currentTimeMillis();
    }

    /**
     * The long and double overloads pick the matching MBeanNotificationObject constructor, which
     * stores the values as Long or Double.
     */
    private void sendChangeNotification(final String metric,
            final long oldValue, final long newValue) {
        MBeanNotificationObject obj = new MBeanNotificationObject(metric,
                oldValue, newValue);
        getMBeanNotificationQueue().add(obj);

    }

    private void sendChangeNotification(final String metric,
            final double oldValue, final double newValue) {
        MBeanNotificationObject obj = new MBeanNotificationObject(metric,
                oldValue, newValue);
        getMBeanNotificationQueue().add(obj);
    }

    protected MBeanNotificationQueue getMBeanNotificationQueue() {
        return MBeanNotificationQueue.getMBeanNotificationQueue();
    }
}
