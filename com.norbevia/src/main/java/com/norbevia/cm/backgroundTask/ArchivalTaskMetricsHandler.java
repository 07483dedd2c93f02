/*
 * Extends the task status counters so that every action success or failure is also reported to the
 * shared externalized-document metrics bean, after the inherited counter is updated.
 */
package com.norbevia.cm.backgroundTask;

import com.norbevia.perfMonitor.jmx.ExternalizedDocumentMetrics;

public class ArchivalTaskMetricsHandler extends TaskCurrentStatus {
	private ExternalizedDocumentMetrics metricsMBean = getArchivalMetricsBeanInstance();

	protected ExternalizedDocumentMetrics getArchivalMetricsBeanInstance() {
		return ExternalizedDocumentMetrics.getSharedInstance();
	}

	@Override
	public void reportActionError() {
		super.reportActionError();
		metricsMBean.reportFailure();
	}

	@Override
	public void reportActionSuccess() {
		super.reportActionSuccess();
		metricsMBean.reportSuccess();
	}

}
