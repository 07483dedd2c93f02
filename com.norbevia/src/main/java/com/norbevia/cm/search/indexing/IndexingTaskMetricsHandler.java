/*
 * Task status tracker that passes each action success or failure to the parent class first and
 * then to the shared externalized document metrics bean. The bean is fetched once at construction
 * through an overridable method.
 */
package com.norbevia.cm.search.indexing;

import com.norbevia.cm.backgroundTask.TaskCurrentStatus;
import com.norbevia.perfMonitor.jmx.ExternalizedDocumentMetrics;

public class IndexingTaskMetricsHandler extends TaskCurrentStatus {

    private ExternalizedDocumentMetrics metricsMBean = getIndexingMetricsBeanInstance();
    
    protected ExternalizedDocumentMetrics getIndexingMetricsBeanInstance() {
        return ExternalizedDocumentMetrics.getSharedInstance();
    }

    @Override
    public void reportActionError() {
        super.reportActionError();
        this.metricsMBean.reportFailure();
    }

    @Override
    public void reportActionSuccess() {
        super.reportActionSuccess();
        this.metricsMBean.reportSuccess();
    }
}
