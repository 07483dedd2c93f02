package com.norbevia.perfMonitor.jmx;

import java.util.Date;

/**
 * 
 * ExternalizedDocument metrics. Provides information about externalize document
 * processing.
 * 
 * 
 */
public interface ExternalizedDocumentMetricsMBean {

    /**
     * Gets the percentage of attempts that have failed since the last reset.
     * 
     * @return the percentage of attempts that failed
     */
    double getFailedExternalizedDocumentsPercent();

    /**
     * The last time the number of failed external documents percentage counter
     * was set.
     * 
     * @return the time of the last update of the failed attempt percentage
     */
    Date getFailedExternalizedDocumentsPercentLastUpdateTime();

    /**
     * Gets the number of failed externalized documents. These are attempts made
     * by the Content Manager to externalize items that have failed for any
     * reason. Accumulates since Content Manager startup or the last reset.
     * 
     * @return the number of failed external documents
     */
    long getNumberOfFailedExternalizedDocuments();

    /**
     * The last time the number of failed external documents counter was set.
     * 
     * @return the time of the last update of the failed attempts
     */
    Date getNumberOfFailedExternalizedDocumentsLastUpdateTime();

    /**
     * Gets the number of candidate objects that are currently in the
     * <tt>pending</tt> state.
     * 
     * @return the number of pending external documents
     */
    long getQueuedPendingExternalizedDocuments();

    /**
     * Gets the number of candidate objects that are currently in the
     * <tt>failed</tt> state.
     */
    long getQueuedFailedExternalizedDocuments();

    /**
     * Gets the number of externalized documents from archiver. Object is
     * considered successfully externalized when it is stored to external
     * storage and got an external id. Accumulates since Content Manager
     * startup.
     * 
     * @return the number of successfully externalized documents
     */
    long getNumberOfSuccessfulExternalizedDocuments();

    /**
     * The last time the number of successful external documents counter was
     * set.
     * 
     * @return the time of the last update of the successful external documents
     */
    Date getNumberOfSuccessfulExternalizedDocumentsLastUpdateTime();

    /**
     * The value is a fraction from 0.0 to 1.0 (1.0 = 100%), kept as a success share of all
     * reported attempts since startup or reset. It stays 1.0 when no attempts exist.
     */
    double getSuccessfulExternalizedDocumentsPercent();

    /**
     * The last time the success percentage was set, by a reported attempt or by reset.
     */
    Date getSuccessfulExternalizedDocumentsPercentLastUpdateTime();

    /**
     * Resets all metrics to their default values.
     */
    void reset();

    /**
     * The last successful externalized document reset time.
     * 
     * @return the last time this counter was reset
     */
    Date getLastExternalizedDocumentResetTime();

}
