/*
 * Extends task status reporting so every action success or failure is also counted in the shared
 * externalized document metrics, after the base class records it.
 */
package com.norbevia.cm.synchromesh.task;

import com.norbevia.cm.backgroundTask.TaskCurrentStatus;
import com.norbevia.perfMonitor.jmx.ExternalizedDocumentMetrics;

/**
 *	Synchromesh metrics handler. Reports action results to the externalized document metrics.
 */
public class SynchromeshTaskMetricsHandler extends TaskCurrentStatus {
	
	/**
	 * Set during construction through an overridable method, so a subclass override runs before
	 * that subclass's own fields are assigned.
	 */
	private ExternalizedDocumentMetrics metricsMBean = getIndexingMetricsBeanInstance();
	
	protected ExternalizedDocumentMetrics getIndexingMetricsBeanInstance() {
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
